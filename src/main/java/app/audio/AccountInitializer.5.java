package app.audio;

/**
 * Loads codec and audio processing preferences and configures echo cancellation.
 */
public final class AccountInitializer {
    public AppContext app;   // Application context
    public AudioEngine engine; // Audio engine

    /**
     * Configures codec and audio processing preferences from app settings.
     * Maps quality levels, selects denoise/AGC/AEC modes based on
     * CPU performance, and disables codecs by feature level and previous encoder load.
     */
    public final void applyCodecSettings()
    {

        boolean codec_ok;
        int aec;

        boolean aec_isauto;
        boolean aec_isnone;
        boolean aec_issoftware;
        boolean aec_ishardware;
        boolean aec_isfast;
        boolean aec_isvolume;

        // decision codes, only written to the log
        int aec_decision;
        int fast_decision;
        int native_decision;
        int agc_decision = 7;

        // Cleared before the codec list is loaded, so G.722.1 values from earlier calls do not
        // carry over.
        app.codecG7221 = 0;
        app.codecG7221Uwb = 0;

        codec_ok = engine.loadCodecs(app.getSetting("codec"));
        engine.setPreferredCodec(app.getSetting("prefcodec"));

        // Any exception thrown in this block is swallowed without logging. Values already assigned
        // keep their state, and the override and codec steps below still run.
        try
        {
        // PLC rules: 0 or less turns it off and 2 or more forces it on. Exactly 1 means automatic:
        // aecBias of -9 or less turns it on, 9 or more turns it off, and anything between follows
        // the CPU score. Example: plc=1, aecBias=0, CPU score 701 gives plcEnabled=true, while a
        // score of 700 gives false.
        app.plc = app.getIntSetting("plc_orig", app.plc);
        if (app.plc>=1)
        {
            if (app.plc>1)
            {
                app.plcEnabled = true;
            }
            else
            {
                if (app.aecBias>-9)
                {
                    if (app.aecBias>=9)
                    {
                        app.plcEnabled = false;
                    }
                    else
                    {
                        if (app.getCpuScore()<=700)
                        {
                            app.plcEnabled = false;
                        }
                        else
                        {
                            app.plcEnabled = true;
                        }
                    }
                }
                else
                {
                    app.plcEnabled = true;
                }
            }
        }
        else
        {
            app.plcEnabled = false;
        }

        app.plcActive = app.plcEnabled;

        app.hardwareMedia = app.getIntSetting("hardwaremedia", app.hardwareMedia);

        app.denoise = app.getIntSetting("denoise", app.denoise);
        // Stored denoise values are remapped 1->2, 2->3, 3->1, and any other value passes through
        // unchanged. A present "denoise_orig" then replaces the result unmapped, so it must be
        // read after the remap.
        switch (app.denoise)
        {
            case 1:
                app.denoise = 2;
                break;
            case 2:
                app.denoise = 3;
                break;
            case 3:
                app.denoise = 1;
                break;
        }
        app.denoise = app.getIntSetting("denoise_orig", app.denoise);

        app.agc = app.getIntSetting("agc", app.agc);
        // The same 1->2, 2->3, 3->1 remap as denoise, and "agc_orig" read afterwards wins
        // unmapped.
        switch (app.agc)
        {
            case 1:
                app.agc = 2;
                break;
            case 2:
                app.agc = 3;
                break;
            case 3:
                app.agc = 1;
                break;
        }
        app.agc = app.getIntSetting("agc_orig", app.agc);

        app.aecCalculated = app.getIntSetting("doaeccalculated", app.aecCalculated);

        // The raw value is kept in the local aec for the log, because app.aec is rewritten below
        // with the decided value.
        app.aec = app.getIntSetting("aec", app.aec);
        aec = app.aec;
        // Only 0 to 3 are translated. Any other aec value leaves the previous aecType string in
        // place.
        switch (app.aec)
        {
            case 0:
                app.aecType = "none";
                break;
            case 1:
            case 2:
                app.aecType = "auto";
                break;
            case 3:
                app.aecType = "software,hardware,fast";
                break;
        }
        app.aecType = app.getStringSetting("aec_orig", app.aecType);

        // string has priority over value
        app.aecType = app.getStringSetting("aectype", app.aecType);

        app.hardwareMedia = app.getIntSetting("hardwaremedia", app.hardwareMedia);

        // The commas around the list let each token be matched whole. Example: "software,fast"
        // becomes ",software,fast," and matches ",software," and ",fast,". Numeric tokens -1 to 4
        // are accepted as aliases of the names.
        String single_aec = "," + app.aecType + ",";
        aec_isauto = false;
        aec_isnone = false;
        aec_issoftware = false;
        aec_ishardware = false;
        aec_isfast = false;
        aec_isvolume = false;

        engine.log(5, "EVENT, selected aec is (" + app.intToStr(app.aec)+ ") " + single_aec);

        // empty value means auto
        if (single_aec.length()<3)
        {
            aec_isauto = true;
        }

        if (single_aec.indexOf(",-1,")>=0)
        {
            aec_isauto = true;
        }
        if (single_aec.indexOf(",auto,")>=0)
        {
            aec_isauto = true;
        }

        if (single_aec.indexOf(",0,")>=0)
        {
            aec_isnone = true;
        }
        if (single_aec.indexOf(",none,")>=0)
        {
            aec_isnone = true;
        }

        if (single_aec.indexOf(",1,")>=0)
        {
            aec_issoftware = true;
        }
        if (single_aec.indexOf(",software,")>=0)
        {
            aec_issoftware = true;
        }

        if (single_aec.indexOf(",2,")>=0)
        {
            aec_ishardware = true;
        }
        if (single_aec.indexOf(",hardware,")>=0)
        {
            aec_ishardware = true;
        }

        if (single_aec.indexOf(",3,")>=0)
        {
            aec_isfast = true;
        }
        if (single_aec.indexOf(",fast,")>=0)
        {
            aec_isfast = true;
        }

        if (single_aec.indexOf(",4,")>=0)
        {
            aec_isvolume = true;
        }
        if (single_aec.indexOf(",volume,")>=0)
        {
            aec_isvolume = true;
        }


        // A list with no recognised token falls back to auto.
        if (!aec_isauto && !aec_isnone && !aec_issoftware && !aec_ishardware && !aec_isfast && !aec_isvolume)
        {
            aec_isauto = true;
        }

// set false values
        if (aec_isauto)
        {
            aec_isnone = false;

            aec_issoftware = false;
            aec_ishardware = false;
            aec_isfast = false;
            aec_isvolume = false;
        }


        // "none" combined with any other token is dropped, so the other tokens take effect.
        if (aec_isnone && (aec_isauto || aec_issoftware || aec_ishardware || aec_isfast || aec_isvolume))
        {
            aec_isnone = false;
        }


        // aecMode is 0 for none, 2 for software and 1 for auto. A list with only hardware, fast or
        // volume leaves aecMode 0, so the software AEC decision below becomes off (decision 1).
        app.aec = 0;
        app.aecMode = 0;
        if (aec_isnone)
        {
            app.aecMode = 0;
            app.aec = 0;
        }
        else if (aec_issoftware)
        {
            app.aecMode = 2;
            app.aec = 2;
        }
        else
        {
            if (aec_isauto)
            {
                app.aecMode = 1;
                app.aec = 1;
            }
        }
        // fast is tested before hardware, so "fast,hardware" sets only aecFast. When a flag is
        // absent, aecFast, aecNative and aecVolume keep their previous values, except that "none"
        // zeroes all three.
        if (aec_isnone)
        {
            app.aecFast = 0;
            app.aecNative = 0;
            app.aecVolume = 0;
        }
        else if (aec_isfast)
        {
            app.aecFast = 2;
        }
        else if (aec_ishardware)
        {
            app.aecNative = 2;
        }

        if (aec_isvolume)
        {
            app.aecVolume = 2;
        }

        // set specific values

        if (app.aecMode>=1)
        {
            if (app.aecMode>1)
            {
                aec_decision = 2;
                app.aec = 1;
            }
            else
            {
                boolean undercritical_volume;
                boolean undercritical_speed;

                // aecCalculated 1 with a non-negative bias forces off, and 2 with a non-positive
                // bias forces on. A bias of exactly 0 satisfies both bias tests, so aecCalculated
                // alone decides. Example: aecBias=0 and aecCalculated=1 gives decision 3 with AEC
                // off.
                undercritical_volume = ((app.aecBias>=0) && (app.aecCalculated==1));
                undercritical_speed = ((app.aecBias<=0) && (app.aecCalculated==2));
                if (undercritical_volume)
                {
                    aec_decision = 3;
                    app.aec = 0;
                }
                else
                {
                    if (undercritical_speed)
                    {
                        aec_decision = 4;
                        app.aec = 1;
                    }
                    else
                    {
                        // A strong bias of 18 or more in either direction outranks a plain
                        // aecCalculated value. A weaker bias of 9 or more is only consulted when
                        // aecCalculated is neither 1 nor 2.
                        if (app.aecBias<=-18)
                        {
                            aec_decision = 5;
                            app.aec = 1;
                        }
                        else
                        {
                            if (app.aecBias>=18)
                            {
                                aec_decision = 6;
                                app.aec = 0;
                            }
                            else
                            {
                                if (app.aecCalculated==1)
                                {
                                    aec_decision = 7;
                                    app.aec = 0;
                                }
                                else
                                {
                                    if (app.aecCalculated==2)
                                    {
                                        aec_decision = 8;
                                        app.aec = 1;
                                    }
                                    else if (app.aecBias<=-9)
                                    {
                                        aec_decision = 9;
                                        app.aec = 1;
                                    }
                                    else if (app.aecBias>=9)
                                    {
                                        aec_decision = 10;
                                        app.aec = 0;
                                    }
                                    else
                                    {
                                        // When AGC or denoise above 1 is requested, the CPU bar
                                        // for AEC is lower: a score over 850 rather than over
                                        // 1150. Example: score 1000 turns AEC on only if agc or
                                        // denoise is above 1.
                                        if ((app.agc>1) || (app.denoise>1))
                                        {
                                            if (app.getCpuScore()>850)
                                            {
                                                aec_decision = 11;
                                                app.aec = 1;
                                            }
                                            else
                                            {
                                                aec_decision = 12;
                                                app.aec = 0;
                                            }
                                        }
                                        else
                                        {
                                            if (app.getCpuScore()>1150)
                                            {
                                                aec_decision = 13;
                                                app.aec = 1;
                                            }
                                            else
                                            {
                                                aec_decision = 14;
                                                app.aec = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }


        }
        else
        {
            aec_decision = 1;
            app.aec=0;
        }



        // These CPU-based choices apply only in auto mode. There, a value of 1 in aecFast or
        // aecNative means "decide by CPU". Auto has already cleared the fast and hardware flags,
        // so those values come from earlier state.
        if (aec_isauto)
        {
            if (app.aecFast==1)
            {
                // Fast AEC is refused when software AEC is already on and the CPU score is below
                // 1000. Otherwise it is enabled only when the score is above 750. Example: aec=0
                // and score 800 gives aecFast=2.
                if ((app.aec == 1) && (app.getCpuScore() < 1000))
                {
                    app.aecFast = 0;
                    fast_decision = 1;
                }
                else
                {
                    if ((app.aec>1) && (app.getCpuScore()<750))
                    {
                        app.aecFast = 0;
                        fast_decision = 2;
                    }
                    else
                    {
                        if (app.getCpuScore()>750)
                        {
                            app.aecFast=2;
                            fast_decision = 3;
                        }
                        else
                        {
                            app.aecFast = 0;
                            fast_decision = 4;
                        }
                    }
                }
            }
            else
            {
                fast_decision = 0;
            }
            if (app.aecNative==1)
            {
                // Native AEC is set to 1 only when the CPU score is above 550, and is turned off
                // otherwise.
                if (app.getCpuScore()>550)
                {
                    app.aecNative=2;
                    native_decision = 1;
                }
                else
                {
                    app.aecNative = 0;
                    native_decision = 2;
                }
            }
            else
            {
                native_decision = 3;
            }
            // Auto mode always turns volume AEC off, even if it was set earlier.
            app.aecVolume = 0;
        }
        else
        {
            fast_decision = 0;
            native_decision = 0;
        }

        // hardwareMedia 1 forces hardware denoise and hardware AGC off. Because the level code
        // below also checks for it, they stay off. Values other than 1 or 2 leave both unchanged
        // here.
        if (app.hardwareMedia==1)
        {
            app.hardwareDenoise = 0;
        }
        else
        if (app.hardwareMedia==2)
        {
            app.hardwareDenoise = 1;
        }
        if (app.hardwareMedia==1)
        {
            app.hardwareAgc = 0;
        }
        else
        if (app.hardwareMedia==2)
        {
            app.hardwareAgc = 1;
        }

        // This uses the remapped denoise: below 1 is off, 3 or more is level 2, 2 is level 1, and
        // exactly 1 is automatic by CPU score.
        if (app.denoise<1)
        {
            app.denoiseLevel = 0;
            app.hardwareDenoise = 0;
        }
        else
        if (app.denoise>2)
        {
            app.denoiseLevel = 2;

            if (app.hardwareMedia!=1)
            {
                app.hardwareDenoise = 2;
            }
        }
        else
        if (app.denoise>1)
        {
            app.denoiseLevel = 1;

            if (app.hardwareMedia!=1)
            {
                app.hardwareDenoise = 1;
            }
        }
        else
        {

            // The decided app.aec is used here, so this step must stay after the AEC decision.
            // When other processing is active the CPU bars are lower: 1450/1250 instead of
            // 1600/1350. Example: score 1300 with AEC on gives level 1, and with nothing on it
            // gives level 0.
            if ((app.aec>0) || (app.agc>1) || (app.aecMode>1))
            {
                if (app.getCpuScore() > 1450)
                {
                    app.denoiseLevel = 2;
                }
                else
                {
                    if (app.getCpuScore() > 1250)
                    {
                        app.denoiseLevel = 1;
                    }
                    else
                    {
                        app.denoiseLevel = 0;
                    }
                }
            }
            else
            {

                if (app.getCpuScore()>1600)
                {
                    app.denoiseLevel = 2;
                }
                else
                {
                    if (app.getCpuScore() > 1350)
                    {
                        app.denoiseLevel = 1;
                    }
                    else
                    {
                        app.denoiseLevel = 0;
                    }
                }
            }
        }


        // This uses the remapped agc: 3 or more gives level 2, 2 gives level 1, below 1 turns
        // everything off, and exactly 1 is automatic by CPU score. The automatic path uses the
        // decided app.aec and denoiseLevel, so it must run after both.
        if (app.agc>=1)
        {
            if (app.agc>2)
            {
                if (app.hardwareMedia!=1)
                {
                    app.hardwareAgc = 2;
                }

                app.agcLevel=2;
                agc_decision = 2;
            }
            else
            {
                if (app.agc>1)
                {
                    if (app.hardwareMedia!=1)
                    {
                        app.hardwareAgc = 1;
                    }

                    app.agcLevel=1;
                    agc_decision = 3;
                }
                else
                {
                    if (app.aec>0)
                    {
                        if (app.denoiseLevel>1
                                && app.getCpuScore()>1400
                        )
                        {
                            app.agcLevel=2;
                        }


                        // A score between 1100 and 1550 sets level 1 but leaves agc_decision at
                        // its initial 7, which is what the log then shows.
                        if (app.getCpuScore()>1550)
                        {
                            agc_decision = 6;
                            app.agcLevel=2;
                        }
                        else
                            if (app.getCpuScore()>1100)
                            {
                                app.agcLevel=1;
                            }
                            else
                            {
                                agc_decision = 8;
                                app.agcLevel=0;
                            }
                    }
                    else
                    {
                        if (app.getCpuScore()>1550)
                        {
                            agc_decision = 9;
                            app.agcLevel=2;
                        }
                        else
                        if (app.getCpuScore()>1300)
                        {
                            agc_decision = 10;
                            app.agcLevel=1;
                        }
                        else
                        {
                            agc_decision = 11;
                            app.agcLevel=0;
                        }
                    }
                }
            }
        }
        else
        {
            app.hardwareAgc = 0;
            agc_decision = 1;
            app.agcLevel=0;
        }

        // The numeric decision codes exist only for this log line. Any path that leaves a decision
        // variable unset would fail compilation, which is why every branch assigns one.
        engine.log(5, "EVENT, autovalues aec "
                    + app.intToStr(app.aec)
                    + ", aecfast: "
                    + app.intToStr(app.aecFast)
                    + ", aecvol: "
                    + app.intToStr(app.aecVolume)
                    + ", aecnative: "
                    + app.intToStr(app.aecNative)
                    + ", agc: "
                    + app.intToStr(app.agcLevel)
                    + " ("
                    + app.intToStr(app.agc)
                    + "), denoise: "
                    + app.intToStr(app.denoiseLevel)
                + ", plc: "
                    + app.boolToStr(app.plcEnabled)
                    + " (aecorigval: "
                    + aec
                    + "/"
                    + app.intToStr(app.aecMode)
                    + ", str: "
                    + app.aecType
                    + ", aeccalc: "
                    + app.intToStr(app.aecCalculated)
                    + ", hwmedia: "
                    + app.intToStr(app.hardwareMedia)
                    + ", aecdecision: "
                    + app.intToStr(aec_decision)
                    + "/"
                    + app.intToStr(fast_decision)
                    + "/"
                    + app.intToStr(native_decision)
                    + "/"
                    + app.intToStr(agc_decision)
                    +
                    ", "

                    + ((true == aec_isauto) ? ": auto" : ": notauto")
                    +
                    ") "

        );

        }
        catch (Throwable t)
        {
        }

        try
        {
            // Only non-empty overrides are copied, so empty strings keep the engine's current
            // values. A null override throws, and the catch skips the overrides after it.
            if (app.firstOverride.length() > 0)
            {
                engine.firstOverride = app.firstOverride;
            }
            if (app.secondOverride.length() > 0)
            {
                engine.secondOverride = app.secondOverride;
            }
            if (app.thirdOverride.length() > 0)
            {
                engine.thirdOverride = app.thirdOverride;
            }
            if (app.fourthOverride.length() > 0)
            {
                engine.fourthOverride = app.fourthOverride;
            }
        }
        catch (Throwable t)
        {
        }

        try
        {
        // Feature level gates: below 40 removes G.729, iLBC, G.722.1 and the wideband Speex/Opus
        // variants. At 20 or below, base Speex, base Opus and the optional codec are also removed.
        if (app.featureLevel < 40)
        {
            app.codecG729 = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecSpeexWb = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecSpeexUwb = 0;
        }
        if (app.featureLevel <= 20)
        {
            app.codecSpeex = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecOpusWb = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecOpusUwb = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecOpusSwb = 0;
        }
        if (app.featureLevel <= 20)
        {
            app.codecOpus = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecG7221 = 0;
            app.codecG7221Uwb = 0;
        }
        if (app.featureLevel <= 20)
        {
            app.codecOptional = 0;
        }

        if (app.featureLevel < 40)
        {
            app.proFeature = false;
        }

        if (app.featureLevel < 40)
        {
            app.codecIlbc = 0;
        }

        // Below level 50, iLBC stays enabled only if isIlbcAllowed() agrees. Client mode 3, client
        // type 4 and the two listed brand names skip this check.
        if (app.featureLevel < 50
                && (app.codecIlbc > 0)
                && (app.clientMode != 3)
                && (app.clientType != 4)
                && (!app.brandName.equalsIgnoreCase("mizudroid"))
                && (!app.brandName.equalsIgnoreCase("mizuphone"))
        )
        {
            if (false == app.isIlbcAllowed())
            {
                app.codecIlbc = 0;
            }
        }

        if (app.featureLevel <= 20)
        {
            app.basicOption = 0;
        }


        if (app.featureLevel < 40)
        {
            app.proOption = false;
        }

        // The saved copies are taken after feature gating but before the load-failure and CPU-load
        // checks. Only the Speex and Opus load checks below update them again.
        app.savedSpeex = app.codecSpeex;
        app.savedSpeexWb = app.codecSpeexWb;
        app.savedSpeexUwb = app.codecSpeexUwb;
        app.savedOpus = app.codecOpus;
        app.savedOpusWb = app.codecOpusWb;
        app.savedOpusUwb = app.codecOpusUwb;
        app.savedOpusSwb = app.codecOpusSwb;

        // Load state 3 disables G.729. The warning is logged only from the third run on, and only
        // for notice mode 0 or 1.
        if (app.g729LoadState == 3)
        {
            if ((app.runCount >= 3) && (1 == app.getNoticeMode() || 0 == app.getNoticeMode()))
            {
                engine.log(3, "WARNING," + "disabling codec because cannot load");
            }
            app.codecG729 = 0;
        }
        if (app.optionalLoadState == 3)
        {
            app.codecOptional = 0;
        }

        // In this block a codec value above 1 counts as enabled. Demotion sets it to 1, not 0. A
        // codec is demoted only when its stored encode-CPU flag equals 2, and then only if
        // cpuGuard is 2 or more, or the user's "use_" setting is 1 or less. Within that, cpuGuard
        // above 0 demotes and cpuReport above 0 reports, independently. Example: cpuGuard=1 with
        // use_opus=2 skips the Opus check entirely.
        if (codec_ok)
        {
            if (app.codecG729 > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-107),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_g729",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecG729 = 1;
                            engine.log(3, "WARNING," + "disabling codecG729 because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecG729 encode");
                        }
                    }
                }
            }
            if (app.codecIlbc > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-108),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_ilbc",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecIlbc = 1;
                            engine.log(3, "WARNING," + "disabling codecILBC because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecILBC encode");
                        }
                    }
                }
            }
            if (app.codecSpeex > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-103),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_speex",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecSpeex = 1;
                            app.savedSpeex = 1;
                            engine.log(3, "WARNING," + "disabling codecSPEEX because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecSPEEX encode");
                        }
                    }
                }
            }
            if (app.codecSpeexWb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-104),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_speexwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecSpeexWb = 1;
                            app.savedSpeexWb = 1;
                            engine.log(3, "WARNING," + "disabling codecSPEEXWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecSPEEXWB encode");
                        }
                    }
                }
            }
            if (app.codecSpeexUwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-105),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_speexuwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecSpeexUwb = 1;
                            app.savedSpeexUwb = 1;
                            engine.log(3, "WARNING," + "disabling codecSPEEXUWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecSPEEXUWB encode");
                        }
                    }
                }
            }
            if (app.codecOpus > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-109),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opus",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpus = 1;
                            app.savedOpus = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUS because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUS encode");
                        }
                    }
                }
            }
            if (app.codecOpusWb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1011),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opuswb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpusWb = 1;
                            app.savedOpusWb = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUSWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUSWB encode");
                        }
                    }
                }
            }
            if (app.codecOpusUwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1013),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opusuwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpusUwb = 1;
                            app.savedOpusUwb = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUSUWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUSUWB encode");
                        }
                    }
                }
            }
            if (app.codecOpusSwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1012),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opusswb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpusSwb = 1;
                            app.savedOpusSwb = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUSSWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUSSWB encode");
                        }
                    }
                }
            }
            if (app.codecG7221 > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1014),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_g7221",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecG7221 = 1;
                            engine.log(3, "WARNING," + "disabling codecG7221 because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecG7221 encode");
                        }
                    }
                }
            }
            if (app.codecG7221Uwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1015),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_g7221uwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecG7221Uwb = 1;
                            engine.log(3, "WARNING," + "disabling codecG7221UWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecG7221UWB encode");
                        }
                    }
                }
            }
        }

        // no codec left enabled: fall back to the default codecs
        if ((app.codecIlbc<2)
            && (app.codecBackup<2)
            && (app.codecDefault<2)
            && (app.codecG729<2)
            && (app.codecSpeex<2)
            && (app.codecOptional<2)
            && (app.codecSpeexWb<2)
            && (app.codecSpeexUwb<2)
            && (app.codecOpus<2)
            && (app.codecOpusWb<2)
            && (app.codecOpusUwb<2)
            && (app.codecOpusSwb<2)
            && (app.codecG7221<2)
            && (app.codecG7221Uwb<2)
        )
        {
            app.codecDefault = 2;
            if (app.codecBackup<1)
            {
                app.codecBackup = 1;
            }
        }
        }
        catch (Throwable t)
        {
            // Failures in codec gating are logged but do not stop applying settings.
            app.logError(3, "init 0002", t);
        }

        // This runs even after either settings block failed, so the engine may receive partly
        // updated values.
        if (app.autoApply)
        {
            engine.applySettings();
        }
    }

    } // End of AccountInitializer class
