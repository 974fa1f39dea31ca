/*
 * Supplies the two pages of the details pager: position 0 is the info fragment with the first
 * title, and any other position is the edit fragment with the second title. Both fragments are
 * created once in the constructor, and getItem returns those same instances.
 */
package com.lu.smartHD.filesmanager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FilePagerAdapter
        extends FragmentPagerAdapter {
    FileInfoFragment firstFragment;
    FileEditFragment secondFragment;
    CharSequence firstTitle;
    CharSequence secondTitle;

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? firstTitle : secondTitle;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? firstFragment : secondFragment;
    }

    public FilePagerAdapter(FragmentManager fm, CharSequence firstTitle, CharSequence secondTitle) {
        super(fm);
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        this.firstFragment = new FileInfoFragment();
        this.secondFragment = new FileEditFragment();
    }
}
