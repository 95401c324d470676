/*
 * Shows a promo screen whose promo code and description come from a remote config, loads two
 * drawables with a crossfade, and offers a button that either opens or installs the app named by
 * kinopoiskPackageName. The screen is filled once from the values the config holds at creation,
 * then again when the fetch completes. On each resume the tracker session restarts and the app
 * button is relabelled to match whether the package is installed now. The companion PackageHelper
 * does the install check, the launch and the store redirect, and both click listeners route
 * through it.
 */
package ru.yandex.afisha

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Built on first use and shared by both Glide loads, so the two images fade in the same way.
    private val transition by lazy { DrawableTransitionOptions().crossFade() }

    private val tracker by lazy { YandexMetricaWrapper(applicationContext) }
    private val remoteConfig by lazy { RemoteConfigWrapper() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Fills the views from the config's current values at once, so something shows before the
        // fetch below finishes.
        updatePromoCode()
        updateDescription()

        val updatePromoCodeAndDescription = {
            updatePromoCode()
            updateDescription()
        }

        // When the fetch completes, the same two updates run again to show the fetched values.
        remoteConfig.config
            .fetch()
            .addOnCompleteListener(this, RemoteConfigWrapper.CompletionListener(updatePromoCodeAndDescription))

        Glide.with(this)
            .load(R.drawable.bugsbunny_small)
            .transition(transition)
            .into(bugsBunnyImageView)

        Glide.with(this)
            .load(R.drawable.background_image)
            .transition(transition)
            .into(backgroundImageView)

        promoCodeButton.setOnClickListener {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the button's current text, which updatePromoCode set from the config, not a
            // fixed string.
            val clipData = ClipData.newPlainText("promo_code", (it as Button).text)
            clipboardManager.setPrimaryClip(clipData)

            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show()
            tracker.reportEvent("PromoCodeClick")
        }
    }

    override fun onPause() {
        // The session pauses before super.onPause, mirroring onResume, which resumes it only after
        // super.onResume.
        tracker.pauseSession(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        tracker.resumeSession(this)

        // Checked on every resume, so installing or removing the app while this screen is in the
        // background changes the label when the user comes back.
        val kpAppPackageInfo = PackageHelper.getPackageInfo(packageManager, PackageHelper.kinopoiskPackageName)

        if (kpAppPackageInfo != null) {
            tracker.reportEvent("KpButtonShown", mapOf("param" to "Open"))
            toKpAppButton.setText(R.string.to_kinopoisk)
            toKpAppButton.setOnClickListener(KinopoiskButtonListener(kpAppPackageInfo, toKpAppButton, this))
        } else {
            tracker.reportEvent("KpButtonShown", mapOf("param" to "Install"))
            toKpAppButton.setText(R.string.to_google_play)
            toKpAppButton.setOnClickListener(KinopoiskFallbackListener(toKpAppButton, this))
        }
    }

    private fun updatePromoCode() {
        val promocode = remoteConfig.getString("promo_code")

        // A null config value hides the button entirely, and no local fallback code is shown.
        if (promocode != null) {
            promoCodeButton.text = promocode
            promoCodeButton.visibility = View.VISIBLE
        } else {
            promoCodeButton.visibility = View.GONE
        }
    }

    private fun updateDescription() {
        // The remote value carries escaped non-breaking spaces and line breaks
        val description = remoteConfig
            .getString("description")
            ?.replace("\\u00A0", "\u00A0")
            ?.replace("\\n", "\n")

        // If the key is missing, the bundled description resource is used. For example, a remote
        // value with a literal backslash-n becomes a real line break.
        descriptionTextView.text = description ?: getString(R.string.description)
    }

    private class KinopoiskButtonListener(private val kpAppPackageInfo: PackageInfo,
                                          private val button: Button,
                                          private val activity: MainActivity) : View.OnClickListener {
        /**
         * The install state is checked again at click time, because the app may have been removed
         * after onResume chose the label.
         */
        override fun onClick(v: View?) {
            if (PackageHelper.getPackageInfo(activity.packageManager, PackageHelper.kinopoiskPackageName) != null) {
                activity.tracker.reportEvent("KpButtonClick", mapOf("param" to "Open"))
                PackageHelper.launchApp(activity, PackageHelper.kinopoiskPackageName)
            } else {
                activity.tracker.reportEvent("KpButtonClick", mapOf("param" to "Install"))
                PackageHelper.openStorePage(activity, PackageHelper.kinopoiskPackageName)
            }
        }
    }

    private class KinopoiskFallbackListener(private val button: Button, private val activity: MainActivity) : View.OnClickListener {
        /**
         * Although this listener is attached only when the app was missing, it still opens the app
         * if it was installed after onResume ran.
         */
        override fun onClick(v: View?) {
            val kpAppPackageInfo = PackageHelper.getPackageInfo(activity.packageManager, PackageHelper.kinopoiskPackageName)
            if (kpAppPackageInfo != null) {
                activity.tracker.reportEvent("KpButtonClick", mapOf("param" to "Open"))
                PackageHelper.launchApp(activity, PackageHelper.kinopoiskPackageName)
            } else {
                activity.tracker.reportEvent("KpButtonClick", mapOf("param" to "Install"))
                PackageHelper.openStorePage(activity, PackageHelper.kinopoiskPackageName)
            }
        }
    }

    private companion object PackageHelper {
        private const val kinopoiskPackageName = "ru.kinopoisk"

        /**
         * NameNotFoundException is mapped to null, so callers treat null as "not installed".
         */
        fun getPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo? {
            return try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        fun launchApp(context: Context, packageName: String) {
            // Starts the package's own launch intent from the package manager, so no activity name
            // is hard-coded here.
            context.startActivity(context.packageManager.getLaunchIntentForPackage(packageName))
        }

        fun openStorePage(context: Context, packageName: String) {
            // Opens the store's web details URL with the package name as the id query parameter,
            // using ACTION_VIEW.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }
}
