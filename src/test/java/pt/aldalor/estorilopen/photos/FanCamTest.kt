/*
 * Tests the fan cam opened from More: a photo taken with the camera answering a generated JPEG, a
 * sticker placed and saved, the gallery of saved photos with share and full-screen, and the
 * permission request refused and then granted. photoWithSticker drives one whole capture through
 * TakeAPhoto, PhotoAddSticker and PhotoGallery. It needs main to be set and TakeAPhoto to be
 * shown. Each test assigns main before using the helper.
 */
package pt.aldalor.estorilopen.photos

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.StandIns
import pt.aldalor.estorilopen.App
import pt.aldalor.estorilopen.FullScreenImage
import pt.aldalor.estorilopen.MainActivity
import pt.aldalor.estorilopen.R
import pt.aldalor.estorilopen.lists.shown
import pt.aldalor.estorilopen.main_menu.More
import pt.aldalor.estorilopen.map.tapInMore
import pt.aldalor.estorilopen.photos.selfie.PhotoAddSticker
import pt.aldalor.estorilopen.photos.selfie.PhotoGallery
import pt.aldalor.estorilopen.photos.selfie.TakeAPhoto
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** The fan cam from More: photos taken, stickers put on them, the gallery of saved photos; the refused permission. */
@RunWith(RobolectricTestRunner::class)
class FanCamTest {
    private lateinit var main: MainActivity

    @After
    fun tearDown() = StandIns.tearDown()

    /** Takes a photo (the camera answers with a grey picture) and saves it with the sticker at this index. */
    private fun photoWithSticker(index: Int): PhotoGallery {
        main.shown<TakeAPhoto>().view!!.findViewById<View>(R.id.take_picture).performClick()
        // The capture is started for a result; its EXTRA_OUTPUT Uri is where the app reads the
        // photo from.
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        // The JPEG bytes are registered on that Uri before the OK result is delivered, so the app
        // reads this picture when it opens the output.
        shadowOf(main.contentResolver).registerInputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), ByteArrayInputStream(jpeg.toByteArray()))
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, Intent())

        val view = main.shown<PhotoAddSticker>().view!!
        val sticker = view.findViewById<ImageView>(R.id.sticker)
        val frame = view.findViewById<View>(R.id.sticker_frame)
        view.findViewById<LinearLayout>(R.id.stickers).getChildAt(index).performClick()
        // Waits until the sticker holds a bitmap and the frame has been laid out with a height,
        // before touching the frame at (100, 80).
        StandIns.await("the sticker") { sticker.drawable is BitmapDrawable && frame.height > 0 }
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 80f, 0))
        view.findViewById<View>(R.id.save).performClick()
        // Saving leads to the gallery; the type argument of shown is inferred from the return
        // type.
        return main.shown()
    }

    @Test
    fun twoPhotosWithDifferentStickersAreListedAndShared() {
        main = StandIns.launchApp()
        shadowOf(main.application).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // The trophy sticker has no image (it shows the not-found picture).
        App.instance.database.imageInfoDao.deleteBuilder().apply { where().eq("infoItem_id", 152) }.delete()
        main.tapInMore(R.id.bt_fancam)
        photoWithSticker(0)
        // single() checks that exactly one file exists after the first save and keeps it for
        // comparison.
        val first = PhotoGallery.folder(main).listFiles()!!.single()
        // Back returns to the camera screen for the second photo.
        main.onBackPressed()
        val gallery = photoWithSticker(1)

        val grid = gallery.view!!.findViewById<GridView>(R.id.gridview)
        val photos = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as File }
        // Position 0 must be the new photo and position 1 the first one saved.
        assertEquals(listOf(true, first), listOf(photos[0] != first, photos[1]))
        // Different stickers must produce different file bytes.
        assertFalse(photos[0].readBytes().contentEquals(photos[1].readBytes()))
        for (i in photos.indices) {
            grid.adapter.getView(i, null, grid).findViewById<View>(R.id.fancam_share).performClick()
            val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // Each share is wrapped in a chooser; its stream Uri is the fancam provider path plus
            // the file name.
            assertEquals("content://pt.aldalor.estorilopen.fancam/fancam/" + photos[i].name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        }
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.fancam_photo).performClick()
        val fullScreen = shadowOf(main).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, fullScreen.component!!.className)
        assertEquals(photos[0].absolutePath, fullScreen.getStringExtra("ImagePath"))
    }

    @Test
    fun refusedPermissionKeepsMoreGrantedOpensTheCamera() {
        main = StandIns.launchApp()
        main.tapInMore(R.id.bt_fancam)
        val request = shadowOf(main).lastRequestedPermission
        // All three permissions are requested together, so IntArray(3) denies each one.
        assertEquals(setOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), request.requestedPermissions.toSet())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // Gives the refusal time to leave More showing before the button is tapped again.
        StandIns.pause(500)
        val more = main.supportFragmentManager.findFragmentById(R.id.main_container) as More
        more.view!!.findViewById<View>(R.id.bt_fancam).performClick()
        val again = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // Only the second, granted answer is expected to bring TakeAPhoto on screen.
        main.shown<TakeAPhoto>()
    }
}
