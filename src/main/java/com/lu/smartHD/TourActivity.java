/*
 * Eight-page picture tour shown in a ViewPager. Each page is an ImageFragment built from the
 * "image" and "layout" arguments set in getItem. The first and last pages have their own layouts.
 * The screen also starts and binds the service on its own on start, and on stop it closes the
 * session and unbinds. The button handlers finish the tour, open the quick-start web page, or jump
 * back to the first page.
 */
package com.lu.smartHD;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.player.FullPlayer;
import app.ui.Drawable2;
import app.ui.Id;
import app.ui.Menu2;
import app.log.Logger;

import com.lu.smartHD.sdk.service.LiveUSdkService;

public class TourActivity extends FragmentActivity {
    TourPagerAdapter pagerAdapter;
    ViewPager viewPager;
    FullPlayer sdkService;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Menu2.w);
        viewPager = (ViewPager) findViewById(Id.U0);
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With 8 pages and a limit of 7, every page is within range of any current page, so once
        // all are created none is destroyed while paging.
        viewPager.setOffscreenPageLimit(7);
    }

    /**
     * Finishing returns to the screen that opened the tour.
     */
    public void onGetStartedClick(View view) {
        finish();
    }
    public void onQuickStartClick(View view) {
        // Opens a fixed quick-start page in a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.smartguide.example/quick-start"));
        startActivity(browserIntent);
    }

    public void onRestartClick(View view) {
        // Returns to the first page.
        viewPager.setCurrentItem(0);
    }
    public class TourPagerAdapter extends FragmentStatePagerAdapter {
        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // Must match the cases 0 to 7 handled in getItem.
            return 8;
        }
        @Override
        public Fragment getItem(int pos) {
            int res;
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            // Pages 0 and 7 use the same image with different layouts; the default branch gives
            // any other position the last page's content.
            switch(pos) {
                case 0:
                    res = Drawable2.n;
                    args.putInt("layout", Menu2.z);
                    break;
                case 1:
                    res = Drawable2.h;
                    break;
                case 2:
                    res = Drawable2.i;
                    break;
                case 3:
                    res = Drawable2.j;
                    break;
                case 4:
                    res = Drawable2.k;
                    break;
                case 5:
                    res = Drawable2.l;
                    break;
                case 6:
                    res = Drawable2.m;
                    break;
                case 7:
                default:
                    res = Drawable2.n;
                    args.putInt("layout", Menu2.x);
            }
            args.putInt("image", res);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public void destroyItem(ViewGroup container, int pos, Object object){
            // This override and the next one only log and then defer to the adapter.
            Logger.debug("Touractivity", "destroyItem " + pos);
            super.destroyItem(container, pos, object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            Logger.debug("Touractivity", "instanciateItem " + pos);
            return super.instantiateItem(container, pos);
        }

    }

    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Logger.info("Touractivity", "onCreateView fragment");
            Bundle args = getArguments();
            // Pages 1 to 6 set no "layout" argument and fall back to Menu2.y.
            View view = inflater.inflate(args.getInt("layout", Menu2.y), container, false);
            ImageView img = view.findViewById(Id.s);
            // getItem always puts "image", so every page gets a picture.
            img.setImageResource(args.getInt("image"));
            return view;
        }
    }

    /**
     * Unlike the base screen, this connection only keeps the reference and resumes the session; no
     * callbacks are registered.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            LiveUSdkService.LocalBinder binder = (LiveUSdkService.LocalBinder)service;
            FullPlayer player = binder.getService();
            sdkService = player;
            sdkService.resumeSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sdkService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(getApplicationContext(), LiveUSdkService.class);
        intent.putExtra("extra_bundle_id", "com.lu.smartHD");
        // Start and bind run at once on every start, with no delay and no isStarted check.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE); //Binding to the service!
    }

    @Override
    protected void onStop() {
        if (sdkService != null) {
            // The session is closed before the unbind, mirroring resumeSession in the connection.
            sdkService.closeSession();
        }
        // Unbind from the service
        unbindService(serviceConnection);
        super.onStop();
    }
}
