/*
 * Checks the invite screen and the share chooser under Robolectric. Before each test a contacts
 * table is served under the contacts authority; the invite screen is opened from the main screen's
 * invite button and read through its list and selected fields. Sending is followed from the
 * permission request, through the shadowed SmsManager, to the broadcasts that report each message
 * sent. Sharing is checked on the chooser intent the main screen starts, against senders
 * registered with the shadow package manager.
 */
package com.drasarix.invite

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LabeledIntent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import com.drasarix.share.Host
import com.drasarix.share.R
import com.drasarix.share.TableProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Invite by SMS, share the app. */
@RunWith(RobolectricTestRunner::class)
class InviteShareTest {
    /**
     * MIME type of a phone-number row in ContactsContract.Data.
     */
    private val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE

    @Before
    fun boot() {
        Host.boot()
        // The phone's contacts: one row per phone number, as ContactsContract.Data holds them
        TableProvider(listOf("_id", "lookup", "display_name", "data1", "photo_id", "has_phone_number", "mimetype", "times_contacted"), listOf(
                listOf(1, "a", "Ann", "555-0101", null, 1, phone, 5),
                listOf(2, "b", "Bob", "555-0102", null, 1, phone, 9),
                listOf(3, "c", "Cid", "555-0103", null, 1, phone, 1),
                listOf(4, "d", "Dana", "dana@example.com", null, 0, "vnd.android.cursor.item/email_v2", 20))
        ).register(ContactsContract.AUTHORITY)
    }

    private fun openInvite(): InviteActivity {
        return Host.tap(Host.launchMain(), R.id.button_invite, InviteActivity::class.java)
    }

    private fun names(invite: InviteActivity) = invite.list.map { it.name }
    private fun sendButton(invite: InviteActivity) = invite.findViewById<Button>(R.id.btn_send_invites)

    @Test
    fun contactsWithANumberAreListedMostContactedFirstFilteredAndTwoPreselected() {
        val invite = openInvite()
        // Ordered by times_contacted, highest first (Bob 9, Ann 5, Cid 1); Dana has only an email
        // and is left out.
        assertEquals(listOf("Bob", "Ann", "Cid"), names(invite))
        // The two most contacted start ticked, held by contact id.
        assertEquals(setOf(2L, 1L), invite.selected)
        assertEquals("Send invites (2)", sendButton(invite).text.toString())

        // The query "an" matches Ann regardless of case; Dana matches too but still has no number.
        invite.findViewById<SearchView>(R.id.invites_search).setQuery("an", false)
        Host.idle()
        assertEquals(listOf("Ann"), names(invite))
        // Later loads keep the selection; a row tap toggles it
        val list = invite.findViewById<ListView>(R.id.invites_list)
        shadowOf(list).populateItems()
        // Tapping Ann unticks her, so only Bob's id remains.
        shadowOf(list).performItemClick(0)
        assertEquals(setOf(2L), invite.selected)
        assertEquals("Send invites (1)", sendButton(invite).text.toString())
        invite.findViewById<SearchView>(R.id.invites_search).setQuery("bob", false)
        Host.idle()
        shadowOf(list).populateItems()
        // Unticking Bob leaves nothing, and the send button is disabled at zero.
        shadowOf(list).performItemClick(0)
        assertEquals("Send invites (0)", sendButton(invite).text.toString())
        assertFalse(sendButton(invite).isEnabled)
    }

    @Test
    fun sendingAsksForSmsTextsEachTickedNumberAndClosesWhenSent() {
        val invite = openInvite()
        sendButton(invite).performClick()
        // The first attempt asks for SEND_SMS and is denied: a toast appears and the screen stays
        // open.
        assertEquals(listOf(android.Manifest.permission.SEND_SMS), Host.answerPermissions(invite) { false })
        assertEquals("Permission required to send SMS. Try again!", ShadowToast.getTextOfLatestToast())
        assertFalse(invite.isFinishing)

        sendButton(invite).performClick()
        // Granted this time, so the messages go out.
        Host.answerPermissions(invite)
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals(invite.getString(R.string.share_sms), sms.text)
        // Only the last message sent is checked, and the test does not fix which of the two ticked
        // numbers that is.
        assertTrue(sms.destinationAddress in setOf("555-0101", "555-0102"))
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Sending SMSs"))
        // The radio reports each message sent; the batch ends with the last report, and no receiver is left
        sms.sentIntent.send(invite, Activity.RESULT_OK, null)
        Host.idle()
        assertFalse(invite.isFinishing)
        // Receivers whose first action starts with SMS_SENT; exactly one is expected to still be
        // registered.
        fun smsReceivers() = shadowOf(Host.app).registeredReceivers.filter { it.intentFilter.getAction(0).startsWith("SMS_SENT") }
        // Broadcasting that action reports the remaining message, which completes the batch.
        invite.sendBroadcast(Intent(smsReceivers().single().intentFilter.getAction(0)))
        Host.idle()
        assertTrue(invite.isFinishing)
        assertTrue(smsReceivers().isEmpty())
    }

    /**
     * A share target for the given package, with a Send activity and the package name as its
     * label.
     */
    private fun sender(pkg: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Send" }
        nonLocalizedLabel = pkg
    }

    @Test
    fun shareOffersEmailAndEachTextSenderWithItsOwnText() {
        // Most of these packages are matched to their own texts or forms; org.example.notes gets
        // the general share text.
        val senders = listOf("com.twitter.android", "com.facebook.katana", "com.android.mms", "com.google.android.gm",
                "com.android.bluetooth", "org.example.notes")
        for (pkg in senders)
            shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), sender(pkg))
        val main = Host.launchMain()
        main.findViewById<Button>(R.id.button_share).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's main intent is an email, typed message/rfc822, carrying the general share
        // text.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", email.type)
        assertEquals(main.getString(R.string.share_text), email.getStringExtra(Intent.EXTRA_TEXT))
        // Each registered sender comes back as a LabeledIntent aimed at its package.
        val offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as LabeledIntent }
                .associateBy { it.component!!.packageName }
        assertEquals(senders.toSet(), offered.keys)
        fun text(pkg: String) = offered[pkg]!!.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
        assertEquals(main.getString(R.string.share_twitter), text("com.twitter.android"))
        assertEquals(main.getString(R.string.share_facebook), text("com.facebook.katana"))
        assertEquals(main.getString(R.string.share_sms), text("com.android.mms"))
        assertEquals(main.getString(R.string.share_text), text("org.example.notes"))
        // The mail app is offered the email form with a subject.
        assertEquals("message/rfc822", offered["com.google.android.gm"]!!.type)
        assertEquals(main.getString(R.string.share_subject), offered["com.google.android.gm"]!!.getStringExtra(Intent.EXTRA_SUBJECT))
        // Bluetooth is offered the app's own APK as a stream of any type.
        val apk = offered["com.android.bluetooth"]!!
        assertEquals("*/*", apk.type)
        assertEquals(Uri.fromFile(File(main.applicationInfo.sourceDir)), apk.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
