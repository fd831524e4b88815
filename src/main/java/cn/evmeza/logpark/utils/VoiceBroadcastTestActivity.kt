/*
 * Lets a user type text and hear it spoken through VoiceBroadcastInterface, reporting each step in
 * a status line, toasts and the log. onCreate inflates the layout, wires the button and default
 * text, then creates and initializes the speech wrapper, which onDestroy releases again. A tap
 * runs testBroadcast, which rejects blank input, may ask for RECORD_AUDIO, then hands the trimmed
 * text to broadcast. The permission answer only changes the status text and shows a toast.
 */
package cn.evmeza.logpark.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.evmeza.logpark.R

/**
 * 语音广播功能测试Activity
 */
class VoiceBroadcastTestActivity : androidx.appcompat.app.AppCompatActivity() {
    
    /**
     * Assigned in initVoiceInterface during onCreate; onDestroy reads it, so it must be set before
     * the activity can be destroyed.
     */
    private lateinit var voiceInterface: VoiceBroadcastInterface
    private lateinit var testButton: Button
    private lateinit var inputEditText: EditText
    private lateinit var statusTextView: TextView
    
    companion object {
        private const val TAG = "VoiceBroadcastTest"
        private const val PERMISSION_REQUEST_CODE = 1001
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置布局
        setContentView(R.layout.activity_voice_broadcast_test)
        
        // 初始化视图
        initViews()
        
        // 初始化语音接口
        initVoiceInterface()
    }
    
    private fun initViews() {
        inputEditText = findViewById(R.id.et_input_text)
        testButton = findViewById(R.id.btn_test_tts)
        statusTextView = findViewById(R.id.tv_status)
        
        // The text is read when the button is tapped, not when the listener is set.
        testButton.setOnClickListener {
            testBroadcast()
        }
        
        // 默认文本
        inputEditText.setText(getString(R.string.voice_test_welcome))
    }
    
    private fun initVoiceInterface() {
        voiceInterface = VoiceBroadcastInterface(this)
        // initialize returns before the engine is ready; a tap in that gap is still spoken,
        // because broadcast keeps the text and the engine's success callback speaks it.
        voiceInterface.initialize()
    }
    
    /**
     * Asks only when the permission is not yet granted; the answer arrives later in
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, 
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSION_REQUEST_CODE
            )
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so only the first result is checked; an empty
            // result array counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.permission_record_granted), Toast.LENGTH_SHORT).show()
                updateStatus(getString(R.string.voice_ready))
            } else {
                Toast.makeText(this, getString(R.string.permission_record_required), Toast.LENGTH_SHORT).show()
                updateStatus(getString(R.string.voice_not_ready_permission))
            }
        }
    }
    
    private fun testBroadcast() {
        // Trimmed, so input of only spaces becomes empty and is rejected below.
        val text = inputEditText.text.toString().trim()
        
        if (text.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_broadcast_text), Toast.LENGTH_SHORT).show()
            return
        }
        
        // RECORD_AUDIO is asked for when missing, but speech needs no microphone and goes on
        // whatever the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
            != PackageManager.PERMISSION_GRANTED) {
            checkPermissions()
        }
        
        // The status is set to complete as soon as broadcast returns, before any speech finishes
        // and even when the text was only held for the engine's init callback.
        try {
            Log.d(TAG, getString(R.string.start_broadcast_test, text))
            Toast.makeText(this, getString(R.string.start_broadcast, text), Toast.LENGTH_SHORT).show()
            
            // 播报文本
            voiceInterface.broadcast(text)
            
            // 更新状态
            updateStatus(getString(R.string.broadcast_test_complete, text))
            
        } catch (e: Exception) {
            // The log fills the format with an empty string and relies on the attached exception
            // for detail, while the toast and status show e.message.
            Log.e(TAG, getString(R.string.broadcast_test_failed, ""), e)
            Toast.makeText(this, getString(R.string.broadcast_test_failed, e.message), Toast.LENGTH_SHORT).show()
            updateStatus(getString(R.string.broadcast_test_failed, e.message))
        }
    }
    
    private fun updateStatus(message: String) {
        statusTextView.text = message
        Log.d(TAG, "状态更新: $message")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Shuts the engine down so it does not stay bound once the activity is gone.
        voiceInterface.release()
    }
}
