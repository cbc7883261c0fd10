package com.milato.QrcodePresence

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the directory from which the activity reads client.par and terminal.par, and where
     * it keeps punches not yet sent as .txt files.
     */
    private val filesDir: File = RuntimeEnvironment.getApplication().filesDir
    /**
     * The server receives this path and appends one line per accepted punch, so the line count
     * equals the number of punches delivered.
     */
    private val punchFile: File = File.createTempFile("punches", ".txt")
    private var server: Process? = null

    /**
     * Destroying the process and waiting for it frees port 5051 for the next test. The reference
     * is null when a test never started the server.
     */
    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    private fun startServer() {
        val java = System.getProperty("java.home") + "/bin/java"
        // The Java launcher runs the source file directly, and the path is relative, so the tests
        // must run from the directory that holds it. inheritIO sends server output to the test
        // log.
        server = ProcessBuilder(java, "stubs/SoftyPlanningServer.java", punchFile.path).inheritIO().start()
        // The server counts as ready once a TCP connection to the port succeeds, polled for up to
        // 30 seconds.
        waitFor { runCatching { Socket("127.0.0.1", 5051).close() }.isSuccess }
    }

    private fun start(client: String?, terminal: String?, pending: Int = 0): MainActivity {
        client?.let { File(filesDir, "client.par").writeText(it) }
        terminal?.let { File(filesDir, "terminal.par").writeText(it) }
        // Each name holds a punch's query string. With pending = 2, the activity shows 2 in
        // tv_in_memory.
        repeat(pending) { File(filesDir, "client=C&terminal=T&badge=B$it&timestamp=1&lat=0.0&lon=0.0.txt").writeText("pointage") }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Each pass sleeps 50 ms and then idles the main looper. The final assert fails the test
        // if the condition is still false after 30 seconds.
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun enterInDialog(activity: MainActivity, label: Int, field: Int, value: String) {
        activity.findViewById<TextView>(label).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(field).setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the dialog's positive button posted to the main thread before the
        // caller checks views or files.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clickScan(activity: MainActivity): Intent? {
        activity.findViewById<TextView>(R.id.start_scan_button).performClick()
        // This is null when MainActivity refuses to start the scan; otherwise it is the intent it
        // launched for a result.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    private fun scan(activity: MainActivity, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(clickScan(activity), resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsClientTerminalAndPendingPunches() {
        val activity = start("C1", "T1", pending = 2)
        assertEquals("C1", text(activity, R.id.tv_client))
        assertEquals("T1", text(activity, R.id.tv_terminal))
        assertEquals("2", text(activity, R.id.tv_in_memory))
    }

    @Test
    fun licenceIsRefusedByTheServerAndItsErrorShownWhenDown() {
        val activity = start("C1", "T1")
        enterInDialog(activity, R.id.lb_dialog_licence, R.id.et_licence, "KEY-1")
        // With nothing listening, the licence request fails and the toast shows the connection
        // error.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("www.app-server.example") == true }
        startServer()
        enterInDialog(activity, R.id.lb_dialog_licence, R.id.et_licence, "KEY-1")
        // The server answers an empty result, so the licence is refused, and the client stays C1
        // both on screen and in client.par.
        waitFor { ShadowToast.getTextOfLatestToast() == "Licence incorrecte" }
        assertEquals("C1", text(activity, R.id.tv_client))
        assertEquals("C1", File(filesDir, "client.par").readText())
    }

    @Test
    fun terminalDialogSetsTheTerminalAndIgnoresAnEmptyEntry() {
        val activity = start("C1", null)
        enterInDialog(activity, R.id.lb_dialog_terminal, R.id.et_terminal, "T9")
        // An empty entry is ignored, so T9 remains.
        enterInDialog(activity, R.id.lb_dialog_terminal, R.id.et_terminal, "")
        assertEquals("T9", text(activity, R.id.tv_terminal))
        assertEquals("T9", File(filesDir, "terminal.par").readText())
    }

    @Test
    fun startScanNeedsLicenceThenTerminal() {
        // With neither parameter set, the licence message comes first, so the licence is checked
        // before the terminal.
        assertEquals(null, clickScan(start(null, null)))
        assertEquals("Veuillez entrer votre licence", ShadowToast.getTextOfLatestToast())
        val activity = start("C1", null)
        assertEquals(null, clickScan(activity))
        assertEquals("Veuillez définir votre terminal", ShadowToast.getTextOfLatestToast())
        enterInDialog(activity, R.id.lb_dialog_terminal, R.id.et_terminal, "T1")
        assertEquals(ScanQrCodeActivity::class.java.name, clickScan(activity)!!.component!!.className)
    }

    @Test
    fun punchIsKeptWhileTheServerIsDownAndSentWithTheNextScan() {
        // The terminal "T/1" and badge "B/2&3" contain URL-reserved characters, and the server
        // lines prove they arrive decoded intact.
        val activity = start("C1", "T/1")
        val badge = { name: String -> Intent().putExtra("qr_code_key", name).putExtra("lat_key", 48.5).putExtra("lon_key", 2.25) }
        scan(activity, Activity.RESULT_OK, badge("B1"))
        assertEquals("Pointage enregistré", ShadowToast.getTextOfLatestToast())
        // With the server down, the first punch is stored locally and the pending count rises to
        // 1.
        waitFor { text(activity, R.id.tv_in_memory) == "1" }
        startServer()
        scan(activity, Activity.RESULT_OK, badge("B/2&3"))
        // Once the server is up, the next scan sends the new punch and the queued one, so the
        // count drops to 0 and two lines are written.
        waitFor { text(activity, R.id.tv_in_memory) == "0" }
        val lines = punchFile.readLines()
        assertEquals(2, lines.size)
        for (name in listOf("B1", "B/2&3")) {
            // The server writes parameters in the order received, separated by spaces, so only the
            // prefix and suffix are checked and the timestamp in between is skipped.
            assertTrue(lines.any { it.startsWith("client=C1 terminal=T/1 badge=$name ") && it.endsWith(" lat=48.5 lon=2.25 modepointage=4") })
        }
        assertEquals(0, filesDir.list()!!.count { it.endsWith(".txt") })
        // A cancelled scan records nothing and shows the configured-state toast instead.
        scan(activity, Activity.RESULT_CANCELED, null)
        assertEquals("Application configurée", ShadowToast.getTextOfLatestToast())
    }
}
