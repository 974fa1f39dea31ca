package gsm;

import org.tritonus.lowlevel.gsm.Encoder;

/** GSM 06.10 encoder: Tritonus' Java codec (160 samples to one 33-byte frame). */
public final class GsmEncoder extends Encoder {
}
