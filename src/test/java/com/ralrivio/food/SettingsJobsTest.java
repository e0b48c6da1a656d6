/*
 * Robolectric tests of the Settings screen: choosing a language there restarts the main activity
 * in that language, a language saved in preferences is applied when login opens, and the terms,
 * privacy, feedback and version entries behave as expected. Strings that are expected to be
 * translated are read through inLocale from the app's own resources. This way each test checks the
 * locale in use rather than fixed wording, except for the server's error answer, which is compared
 * as given.
 */
package com.ralrivio.food;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ralrivio.food.fragment.AboutTextFragment;
import com.ralrivio.food.fragment.SettingFragment;
import com.ralrivio.food.fragment.SettingLanguageFragment;
import com.ralrivio.food.util.ApiCenter;
import com.ralrivio.food.util.MyPreference;
import com.ralrivio.food.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change the app language; terms, privacy, feedback and the app version from Settings. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Copies the context's configuration, sets the given locale on the copy and builds a context
     * from it, so its getString returns that locale's resource without changing the app's own
     * locale.
     */
    static Context inLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @Test
    public void languageChosenInSettingsRebuildsTheScreensInIt() throws Exception {
        MainActivity main = startMainAsVisitor();
        openSettings(main).getView().findViewById(R.id.setting_change_language_btn).performClick();
        waitFor(() -> current() instanceof SettingLanguageFragment);
        // Before the change, the tc icon is the marked choice.
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.setting_language_tc_icon).getVisibility());
        current().getView().findViewById(R.id.setting_change_language_en_btn).performClick();

        // The app restarts its main screen; every screen built after that is in English.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitFor(() -> current() != null);
        Context english = inLocale(again, Locale.ENGLISH);
        // The tab label and the settings texts must match the English resources, which shows that
        // the screens are rebuilt in the new locale.
        assertEquals(english.getString(R.string.main_tab_bar_item_4), text(again.getWindow().getDecorView(), R.id.text_view_tab_item4));
        View settings = openSettings(again).getView();
        assertEquals(english.getString(R.string.setting_setting), text(settings, R.id.tool_bar_title));
        assertEquals(english.getString(R.string.setting_language), text(settings, R.id.setting_change_language_btn));
        settings.findViewById(R.id.setting_change_language_btn).performClick();
        waitFor(() -> current() instanceof SettingLanguageFragment);
        // On the language screen the English icon is now the marked choice.
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.setting_language_en_icon).getVisibility());
    }

    @Test
    public void languageSavedEarlierIsRestoredAtLaunchAndErrorAnswersUseIt() throws Exception {
        // The SC ordinal is saved before any activity is built, so the language can only come from
        // the value read at launch.
        MyPreference.setLanguage(RuntimeEnvironment.getApplication(), SettingsManager.LanguageType.SC.ordinal());
        // With the base URL under "missing/", the skip request gets the server's error answer and
        // not a session.
        ApiCenter.server_pro = serverUrl + "missing/";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The skip button is already in simplified Chinese when login first opens.
        assertEquals(inLocale(login, Locale.SIMPLIFIED_CHINESE).getString(R.string.login_skip),
                text(login.getWindow().getDecorView(), R.id.login_skip_button));

        login.findViewById(R.id.login_skip_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server's A0001 answer, in its simplified Chinese ("sc") wording.
        assertEquals("请重新登录。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void termsPrivacyFeedbackAndVersionFromSettings() throws Exception {
        MainActivity main = startMainAsVisitor();
        Fragment settings = openSettings(main);

        TextView version = settings.getView().findViewById(R.id.setting_version_num);
        // The version line is the setting_version label followed by " 1.0 (1)".
        assertEquals(main.getString(R.string.setting_version) + " 1.0 (1)", version.getText().toString());

        settings.getView().findViewById(R.id.setting_view_toc_btn).performClick();
        // Terms and privacy both open AboutTextFragment; only the body text and title tell them
        // apart.
        waitFor(() -> current() instanceof AboutTextFragment);
        assertEquals(main.getString(R.string.setting_toc_desc),
                ((TextView) current().getView().findViewById(R.id.about_us_text)).getText().toString());
        assertEquals(main.getString(R.string.setting_toc),
                ((TextView) current().getView().findViewById(R.id.tool_bar_title)).getText().toString());
        main.onBackPressed();
        // The wait ensures the next click goes to the settings view that back navigation restored.
        waitFor(() -> current() instanceof SettingFragment);

        current().getView().findViewById(R.id.setting_view_about_btn).performClick();
        waitFor(() -> current() instanceof AboutTextFragment);
        assertEquals(main.getString(R.string.setting_privacy_desc),
                ((TextView) current().getView().findViewById(R.id.about_us_text)).getText().toString());
        main.onBackPressed();
        waitFor(() -> current() instanceof SettingFragment);

        current().getView().findViewById(R.id.setting_view_feedback_btn).performClick();
        // Feedback always goes through a chooser that wraps a SENDTO intent with a mailto address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("info@app-site.example", email.getData().getSchemeSpecificPart());
    }
}
