/*
 * Records attendance punches from scanned QR codes and forwards them to an HTTP server, keeping
 * each unsent punch as a private ".txt" file until the server accepts it. The licence dialog asks
 * the server for a client id, which is saved to "client.par", and the terminal dialog saves
 * "terminal.par"; onCreate reads both back. The scan button starts ScanQrCodeActivity only when
 * client and terminal are non-empty, and its result flows into savePointage. savePointage writes
 * the punch file and then tries to send every pending file. Each network callback refreshes the
 * pending count on the UI thread.
 */
package com.milato.QrcodePresence

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MainActivity : ComponentActivity() {
    private lateinit var tvClient: TextView
    private lateinit var tvTerminal: TextView
    private lateinit var inMemoryTextView: TextView
    private lateinit var startScanButton: Button
    private lateinit var lbDialogLicence: TextView
    private lateinit var lbDialogTerminal: TextView
    /**
     * An empty client or terminal means the app is not configured, and the scan button refuses to
     * start a scan.
     */
    private var client: String = ""
    private var terminal: String = ""
    /**
     * Assigned only by the licence dialog's OK button, just before getClientFromLicence reads it.
     */
    private lateinit var licence : String
    /**
     * One client shared by the punch uploads and the licence lookup.
     */
    private var clientHttp: OkHttpClient = OkHttpClient()

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val qrCodeValue = it.data?.getStringExtra("qr_code_key")
                // A missing extra gives 0.0. lat and lon are null only when no result Intent came
                // back, and then qrCodeValue is null too, so savePointage does nothing.
                val lat = it.data?.getDoubleExtra("lat_key", 0.0)
                val lon = it.data?.getDoubleExtra("lon_key", 0.0)
                savePointage(qrCodeValue, lat, lon)
            } else {
                // Any result other than RESULT_OK, including a cancelled scan, lands here.
                Toast.makeText(applicationContext, "Application configurée", Toast.LENGTH_LONG)
                    .show()
            }
        }

    private fun savePointage(qrCodeValue: String?, lat: Double?, lon: Double?) {
        qrCodeValue?.let {
            // A 14-digit local timestamp, from year down to seconds. The same badge scanned twice
            // within one second gives the same file name, so the second write replaces the first.
            val date = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            // Each pending punch is stored as a file whose name carries the request parameters
            val filename =
                "client=$client&terminal=${URLEncoder.encode(terminal, "UTF-8")}&badge=${URLEncoder.encode(qrCodeValue, "UTF-8")}&timestamp=$date&lat=$lat&lon=$lon.txt"
            // terminal and badge are URL-encoded so that an '&' or '=' inside them cannot split
            // the parameters. client is inserted as read, and lat/lon appear as Kotlin prints a
            // Double.
            openFileOutput(
                filename, Context.MODE_PRIVATE
            ).use {
                // The content is never read back; only the file name matters.
                it.write("pointage".toByteArray())
            }
            // Every pending ".txt" file is sent, not just the new one, so punches that failed
            // earlier are retried on each scan. "client.par" and "terminal.par" do not match the
            // suffix.
            val files: Array<String> = this.applicationContext.filesDir.list()!!
            for (fileName in files) {
                if (fileName.endsWith(".txt")) {
                    sendToServer(fileName)
                }
            }
            // Shown as soon as the requests are queued, before any server reply; it confirms local
            // storage only.
            Toast.makeText(applicationContext, "Pointage enregistré", Toast.LENGTH_LONG).show()
        }
    }

    private fun sendToServer(strFile: String) {
        // dropLast(4) strips ".txt", so the file name becomes the query string. For example,
        // "client=7&terminal=T1&badge=B&timestamp=…&lat=0.0&lon=0.0.txt" yields the same text
        // without the suffix, followed by "&modepointage=4".
        val url = "http://www.app-server.example:5051/SoftyPlanning/ReqTraitementPointage?" +
                strFile.dropLast(4) + "&modepointage=4"
        val request = Request.Builder().url(url).build()
        // enqueue returns at once and the callbacks run on an OkHttp background thread, so view
        // updates are posted back with runOnUiThread.
        clientHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                this@MainActivity.runOnUiThread {
                    getPointagesInMemory()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // Only a successful response deletes the file. Network failures and
                    // non-success codes leave it pending for the next scan.
                    applicationContext.deleteFile(strFile)
                }
                // Closing the response releases its connection even though the body is not read.
                response.close()
                this@MainActivity.runOnUiThread {
                    getPointagesInMemory()
                }
            }
        })
    }

    /**
     * The pending count is the number of ".txt" files in the app's private directory, that is,
     * punches not yet acknowledged by the server.
     */
    private fun getPointagesInMemory() {
        val files: Array<String> = this.applicationContext.filesDir.list()!!
        var nbPointages = 0
        for (fileName in files) {
            if (fileName.endsWith(".txt")) {
                nbPointages++
            }
        }
        inMemoryTextView.text = nbPointages.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_main)
            lbDialogLicence = findViewById(R.id.lb_dialog_licence)
            lbDialogTerminal = findViewById(R.id.lb_dialog_terminal)
            tvClient = findViewById(R.id.tv_client)
            tvTerminal = findViewById(R.id.tv_terminal)
            inMemoryTextView = findViewById(R.id.tv_in_memory)
            startScanButton = findViewById(R.id.start_scan_button)
            // The count is shown before the saved configuration is loaded, and the listeners are
            // attached before client and terminal are read back.
            getPointagesInMemory()
            initButtonClickListener()
            showEditLicenceDialog()
            showEditTerminalDialog()
            try {
                val clientFile = File(this.filesDir, "client.par")
                if (clientFile.exists()) {
                    // readText may throw IOException, which the catch below turns into a toast.
                    client = clientFile.readText()
                    tvClient.text = client
                }
                val terminalFile = File(this.filesDir, "terminal.par")
                if (terminalFile.exists()) {
                    terminal = terminalFile.readText()
                    tvTerminal.text = terminal
                }
            } catch (ex: IOException) {
                Toast.makeText(this.applicationContext, ex.message, Toast.LENGTH_LONG).show()
            }
    }

    private fun showEditLicenceDialog() {
        // A fresh dialog is built on each click.
        lbDialogLicence.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.edit_licence_layout, null)
            val editText  = dialogLayout.findViewById<EditText>(R.id.et_licence)
            with(builder) {
                setTitle("Entrez votre licence")
                setPositiveButton("OK")
                { _, _ ->
                    licence = editText.text.toString()
                    // The lookup runs asynchronously; client and the label change only when the
                    // reply arrives.
                    getClientFromLicence()
                }
                setNegativeButton("Cancel")
                { _, _ ->}
                setView(dialogLayout)
                show()
            }
        }
    }

    private fun getClientFromLicence() {
        try {
            // Single quotes in the licence are doubled so that the value stays inside its quoted
            // literal.
            val url = "http://www.app-server.example:5051/SoftyPlanning/ReqGetData?databaseName=MilaTo&sql=select client_id from licence where licence_key='" + licence.toString().replace("'", "''") + "' and logiciel = 'QrCodePresence'"
            val request = Request.Builder().url(url).build()
            clientHttp.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    this@MainActivity.runOnUiThread {
                        Toast.makeText(applicationContext,e.message, Toast.LENGTH_LONG).show()
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            // string() consumes the body, so it can be read only once.
                            var json = response.body!!.string()
                            response.body!!.close()
                            // A reply without "ClientId" counts as an unknown licence. Clearing
                            // client blocks scanning until a valid licence is entered.
                            if (!json.contains("ClientId")) {
                                client = ""
                                this@MainActivity.runOnUiThread {
                                    Toast.makeText(applicationContext,"Licence incorrecte", Toast.LENGTH_LONG).show()
                                }
                                return
                            }
                            // Takes the value between the first ':' and the following '}'
                            json = json.split(":")[1]
                            // For example, {"ClientId":42} splits on ':' into "42}", and then on
                            // '}' into "42".
                            json = json.split("}")[0]
                            client = json
                            // If nothing lies between ':' and '}', client stays empty and is not
                            // saved. The confirmation toast below is still shown.
                            if (client != "") {
                                this@MainActivity.runOnUiThread {
                                    tvClient.text= json
                                }
                                // This write runs on the OkHttp callback thread, not the UI
                                // thread.
                                openFileOutput(
                                    "client.par",
                                    Context.MODE_PRIVATE
                                ).use {
                                    it.write(client.toByteArray())
                                }
                            }
                            this@MainActivity.runOnUiThread {
                                Toast.makeText(applicationContext,"Licence enregistrée", Toast.LENGTH_LONG).show()
                            }
                        } catch (ex: Exception) {
                            this@MainActivity.runOnUiThread {
                                Toast.makeText(applicationContext,ex.message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            })
        } catch (ex: IOException) {
            Toast.makeText(this.applicationContext, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun showEditTerminalDialog() {
        lbDialogTerminal.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.edit_terminal_layout, null)
            val editText  = dialogLayout.findViewById<EditText>(R.id.et_terminal)
            with(builder) {
                setTitle("Définissez votre Terminal")
                setPositiveButton("OK")
                { _, _ ->
                    terminal = editText.text.toString()
                    // An empty entry still resets terminal to "", which blocks scanning, but the
                    // label and the saved file keep their old values.
                    if (terminal != "") {
                        tvTerminal.text = terminal
                        openFileOutput(
                            "terminal.par",
                            Context.MODE_PRIVATE
                        ).use {
                            it.write(terminal.toByteArray())
                        }
                    }
                }
                setNegativeButton("Cancel")
                { _, _ -> }
                setView(dialogLayout)
                show()
            }
        }
    }

    private fun initButtonClickListener() {
        // Client is checked before terminal, so when both are missing only the licence message is
        // shown.
        startScanButton.setOnClickListener {
            if (client == "") {
                Toast.makeText(
                    applicationContext,
                    "Veuillez entrer votre licence", Toast.LENGTH_LONG
                ).show()
            } else if (terminal == "") {
                Toast.makeText(
                    applicationContext,
                    "Veuillez définir votre terminal", Toast.LENGTH_LONG
                ).show()
            } else {
                val intent = Intent(this, ScanQrCodeActivity::class.java)
                resultLauncher.launch(intent)
            }
        }
    }
}
