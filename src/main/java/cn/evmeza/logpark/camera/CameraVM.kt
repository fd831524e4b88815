/*
 * Re-emits camera results to observers on two shared flows: one carries the lists from the
 * repository's permission request, the other carries decoded captured photos. Neither flow
 * replays, so collectors must already be subscribed or the value is lost.
 */
package cn.evmeza.logpark.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import androidx.lifecycle.viewModelScope
import com.android.common.repository.AppRepository
import com.android.common.viewmodel.EmptyViewNodel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class CameraVM : EmptyViewNodel() {

    val cameraData = MutableSharedFlow<List<String>>()

    val takePictureData = MutableSharedFlow<Bitmap>()

    fun requestCameraPermission() {
        viewModelScope.launch {
            // The 200 ms pause comes before the repository call, and the coroutine lives in
            // viewModelScope, so it is cancelled with the view model.
            delay(200)
            AppRepository.requestCameraPermission()
                .collect {
                    cameraData.emit(it)
                }
        }
    }

    fun takePicture(mCamera: Camera?) {
        // A null camera does nothing. Only the JPEG callback is given, and decoding runs in a
        // coroutine because emit suspends.
        mCamera?.takePicture(null, null,  Camera.PictureCallback{ bs, camera ->
            viewModelScope.launch {
                val bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size)
                takePictureData.emit(bitmap)
            }
        } )
    }


}
