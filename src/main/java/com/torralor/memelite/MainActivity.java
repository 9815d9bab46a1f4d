/*
 * Hosts the main screen: a toolbar, a ViewPager of StickerFragment tabs with a TabLayout bound to
 * it, and an options menu. setupPager builds one fragment per collection and passes each a
 * "collection" name and a download "url" as arguments. An extra "meme0" tab is placed first only
 * on Fridays. getTheme() goes dark between 21:00 and 05:59 unless the "ManualTheme" preference
 * forces "Dark" or "Light". The dark menu action rewrites that preference and recreates the
 * activity, so getTheme() runs again.
 */
package com.torralor.memelite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private String themePrefKey = "ManualTheme";

   private void setupPager(ViewPager pager) {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // The day is checked only when the pager is set up, so the Friday tab changes only when
        // the activity is created again.
        if (isFriday()) {
            Bundle bundle = new Bundle();
            // The collection name also names the folder under sticker/ and the zip file, which the
            // download receiver compares against.
            bundle.putString("collection", "meme0");
            bundle.putString("url", "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/stickers%2Fmeme_event.zip?alt=media&token=YOUR_DOWNLOAD_TOKEN");
            Fragment fragment = new StickerFragment();
            fragment.setArguments(bundle);
            adapter.addFragment(fragment, getString(R.string.tab_title_tgif0));
        }
        Bundle bundle = new Bundle();
        bundle.putString("collection", "meme");
        bundle.putString("url", "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/stickers%2Fmeme.zip?alt=media&token=YOUR_DOWNLOAD_TOKEN");
        Fragment fragment = new StickerFragment();
        fragment.setArguments(bundle);
        adapter.addFragment(fragment, getString(R.string.tab_title_sticker1));
        Bundle animatedBundle = new Bundle();
        animatedBundle.putString("collection", "animated");
        animatedBundle.putString("url", "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/stickers%2Fmeme_gif.zip?alt=media&token=YOUR_DOWNLOAD_TOKEN");
        Fragment animatedFragment = new StickerFragment();
        animatedFragment.setArguments(animatedBundle);
        adapter.addFragment(animatedFragment, getString(R.string.tab_title_animated2));
        pager.setAdapter(adapter);
    }

    private boolean isNightTime() {
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 5 and 21 to 23 count as night; e.g. 20 gives false and 21 gives true.
        return hours < 6 || hours > 20;
    }

    private boolean isFriday() {
        return Calendar.FRIDAY == Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Fragments and titles live in two parallel lists that only addFragment fills, so index i of
     * each describes the same page.
     */
    static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    @Override
    public Resources.Theme getTheme() {
        boolean useDarkTheme = isNightTime();

        // Get the theme:
        final Resources.Theme theme = super.getTheme();

        // Is the theme overridden?
        final String prefTheme = PreferenceManager.getDefaultSharedPreferences(this).getString(themePrefKey, null);
        // Any other stored value, including null, keeps the time-based choice.
        if ("Dark".equals(prefTheme)) useDarkTheme = true;
        else if ("Light".equals(prefTheme)) useDarkTheme = false;
        // Only the dark style is laid on top; otherwise the base theme is returned unchanged.
        if (useDarkTheme) theme.applyStyle(R.style.AppThemeDark, true);

        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up pager
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(viewPager);

        // Set up tabs
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The pager already has its adapter, which setupWithViewPager reads to create one tab per
        // page title.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_about)
        {
            Intent i = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(i);
            return true;
        }
        else if (itemId == R.id.action_dark)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String prefTheme = prefs.getString(themePrefKey, null);
            SharedPreferences.Editor editor = prefs.edit();

            String nextPrefTheme = null;

            // The toggle moves away from what is showing. At night, null or Dark becomes Light; by
            // day, null or Light becomes Dark. In any other case nextPrefTheme stays null, and
            // writing null removes the override, so the clock decides again. For example, at 22:00
            // with Light stored, the value is cleared and the theme turns dark.
            if (isNightTime()) {
                if (prefTheme == null || prefTheme.equals("Dark")) nextPrefTheme = "Light";
            } else {
                if (prefTheme == null || prefTheme.equals("Light")) nextPrefTheme = "Dark";
            }

            editor.putString(themePrefKey, nextPrefTheme);
            // commit() writes synchronously, so the new value is stored before recreate() leads to
            // getTheme() being called again.
            editor.commit();
            recreate();
        } else if (itemId == android.R.id.home)
        {
            drawerLayout.openDrawer(Gravity.START);
        }
        // The dark-theme and home branches return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
