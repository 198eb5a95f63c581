package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.ApiClient;
import app.fragments.DuesFragment;
import app.fragments.PaymentsFragment;
import app.screens.BaseActivity;
import com.app.network.common.ApiCallback;
import app.utils.SessionTokenCache;

import com.google.android.material.tabs.TabLayout;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.models.TransactionsModel;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.provider.ContentProviderStorage;

/**
 * Two tabs, dues and payments, both filled from a single GetTransactions response.
 */
public class TransactionsActivity extends BaseActivity implements ApiCallback {

    /**
     * Model representing the application's user.
     */
    public Driver driver;

    /**
     * A utility instance used to perform network requests to the server.
     */
    public ApiClient apiClient;

    /*
     * Views.
     */
    public DuesFragment duesFragment;
    public PaymentsFragment paymentsFragment;
    public FragmentTabsAdapter pagerAdapter;
    public ViewPager viewPager;

    /*
     * Overrides from Activity.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view to activity_transactions.xml.
        setContentView(R.layout.activity_transactions);

        /*
         * Configure the tab layout.
         */
        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new FragmentTabsAdapter(fragmentManager);

        // After recreation the fragment manager has restored the pager's fragments under the tags
        // FragmentPagerAdapter gives them. Those are the ones shown, so they are reused.
        Fragment restoredDues = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        Fragment restoredPayments = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        duesFragment = restoredDues != null ? (DuesFragment) restoredDues : new DuesFragment();
        paymentsFragment = restoredPayments != null ? (PaymentsFragment) restoredPayments : new PaymentsFragment();

        // Fragments and titles are added in pairs, so index i of each list belongs to the same
        // tab. getPageTitle relies on this.
        pagerAdapter.fragments.add(duesFragment);
        pagerAdapter.titles.add(getString(R.string.dues));
        pagerAdapter.fragments.add(paymentsFragment);
        pagerAdapter.titles.add(getString(R.string.payments));

        // Apply the adapter.
        viewPager = findViewById(R.id.pager);
        // Both lists are filled before the adapter is attached, so the pager sees two pages on
        // first layout.
        viewPager.setAdapter(pagerAdapter);

        // Configure the tab layout against the view pager.
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        /*
         * Get the signed-in driver that was passed as a parameter.
         */
        Intent intent = getIntent();
        // The launching intent wins over saved state. The saved copy is used only when the intent
        // carries no driver.
        if (intent != null && intent.hasExtra("signed_in_driver")) {
            driver = (Driver) intent.getSerializableExtra("signed_in_driver");

        } else if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver")) {
            driver = (Driver) savedInstanceState.getSerializable("signed_in_driver");
        }

        // loadTransactions reads driver.getUid(), so the activity must close before reaching it
        // without one.
        if (driver == null) {
            finish();
            return;
        }

        /*
         * Get the token used for network requests, caching it once read from the preferences.
         */
        AbstractTrayPreference<ContentProviderStorage> preferences = new AppPreferences(this);
        // The shared cache is used first. The preference is read only when the cache is null or
        // empty. A missing stored token caches "", which still counts as unset, so the next screen
        // reads the preference again.
        String token = SessionTokenCache.sessionToken;
        if (token == null || token.isEmpty()) {
            String storedToken = preferences.getString("session_token", "");
            // The null guard means ApiClient always receives a string, at worst "".
            token = storedToken == null ? "" : storedToken;
            synchronized (SessionTokenCache.class) {
                SessionTokenCache.sessionToken = token;
            }
        }
        apiClient = new ApiClient(this, token);

        /*
         * Load transactions.
         */
        loadTransactions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the driver to be retained on activity recreation.
        outState.putSerializable("signed_in_driver", driver);
        // Only the driver is kept. Transactions are refetched on every creation.
        super.onSaveInstanceState(outState);
    }

    /*
     * Overrides from ApiCallback.
     */

    @Override
    public void onProgress(int progress, String function) {}

    @Override
    public void onError(ServerResponse response, String function) {
        // Dismiss the progress dialog.
        dismissProgress();

        // Check session validity.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Reset the fragments and let the user know that something went wrong.
        runOnUiThread(() -> {
            // Each fragment updates its empty state on failure.
            if (duesFragment != null) {
                duesFragment.updateEmptyState();
            }

            if (paymentsFragment != null) {
                paymentsFragment.updateEmptyState();
            }

            // There is no dismiss listener, so closing this dialog does nothing further.
            AppUtils.showDialog(this, null, R.string.app_name, R.string.no_connection);
        });
    }

    @Override
    public void onSuccess(ApiResponse response, String function) {
        // Dismiss the progress dialog.
        dismissProgress();

        runOnUiThread(() -> {
            if (response.isError()) {
                AppUtils.showDialog(this, dialog -> redirectIfSessionExpired(response, dialog), R.string.app_name, AppUtils.errorMessage(response.getCode()));

            } else {
                // Both fragments receive the same TransactionsModel instance.
                TransactionsModel transactions = (TransactionsModel) response.getData();

                if (duesFragment != null) {
                    duesFragment.showTransactions(transactions);
                }

                if (paymentsFragment != null) {
                    paymentsFragment.showTransactions(transactions);
                }
            }
        });
    }

    /**
     * The dialog argument is unused. This acts only when the response code marks the session as
     * expired.
     */
    public void redirectIfSessionExpired(ApiResponse response, DialogInterface dialog) {
        if (AppUtils.isAuthError(response.getCode())) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /*
     * Methods.
     */

    /*
     * Load transactions.
     */
    public void loadTransactions() {
        // Let the user know we are working on something.
        showProgress(R.string.loading, false);

        // Create the ajax parameters.
        HashMap<String, String> params = new HashMap<>();
        params.put("Uid", driver.getUid());

        // Submit the request.
        apiClient.postAsync("Drivers", "GetTransactions", params, null);
    }

    /**
     * A {@link FragmentPagerAdapter} used to display fragments in a horizontal manner
     * using tabs for navigation.
     */
    public static class FragmentTabsAdapter extends FragmentPagerAdapter {

        public ArrayList<Fragment> fragments;
        public ArrayList<String> titles;

        /**
         * Both lists start empty, so getCount is 0 until the activity adds pages.
         */
        public FragmentTabsAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            titles = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int position) {
            // position must be below fragments.size(), and titles needs at least as many entries.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
