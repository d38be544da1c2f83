/*
 * Lets an AppCompatActivity get a photo from the camera or the gallery and hands it back as a
 * downscaled, recompressed JPEG encoded in Base64. openImagePicker shows a chooser dialog that
 * routes to openCamera or openGallery. Both check runtime permissions first, park a retry in
 * pendingCameraAction when any is missing, and deliver their URI through imagePickerLauncher. That
 * URI is copied to a cache file and shrunk by compressFileToBase64. captureImageForDialog is a
 * separate camera-only path that writes to an app-owned file through FileProvider and returns both
 * the Base64 and the file. All launchers are registered in property initializers, so the manager
 * must be constructed before the activity reaches STARTED.
 */
package com.cyrobex.qcproduction.utlis

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

class ImageCaptureManager(private val activity: AppCompatActivity) {

    /**
     * MediaStore row created for camera output. It serves as the fallback result URI and is
     * cleared after every picker result.
     */
    private var capturedImageUri: Uri? = null
    /**
     * Receives the URI from imagePickerLauncher. It is set only after the permission check passes.
     */
    private var imageSelectedCallback: ((Uri?) -> Unit)? = null
    /**
     * Shared by the camera, gallery and dialog-capture paths as the retry to run once every
     * requested permission is granted. It is dropped on denial.
     */
    private var pendingCameraAction: (() -> Unit)? = null
    private var onPermissionDenied: (() -> Unit)? = null

    fun setOnPermissionDenied(callback: () -> Unit) {
        this.onPermissionDenied = callback
    }

    /**
     * all over an empty map is true, so an empty result counts as granted.
     */
    private val requestPermissionLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val granted = permissions.values.all { it }
            if (granted) {
                pendingCameraAction?.invoke()
                pendingCameraAction = null
            } else {
                pendingCameraAction = null
                onPermissionDenied?.invoke()
            }
        }

    private val imagePickerLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uri =
                if (result.resultCode == Activity.RESULT_OK)
                    // Gallery picks return their URI in the result intent. When the intent carries
                    // none, as with a capture written to EXTRA_OUTPUT, the inserted row is used
                    // instead.
                    result.data?.data ?: capturedImageUri
                else null
            // A cancelled camera leaves its inserted MediaStore row empty, so the row is removed.
            if (uri == null) capturedImageUri?.let { activity.contentResolver.delete(it, null, null) }
            capturedImageUri = null

            imageSelectedCallback?.invoke(uri)
        }

    /**
     * Permission denial calls onPermissionDenied, not this callback. An unreadable URI or a failed
     * compression reaches it as an empty string rather than null.
     */
    fun openImagePicker(callback: (String?) -> Unit) {
        showImagePickerDialog { uri ->
            if (uri != null) {
                try {
                    val base64 = convertUriToBase64(uri)
                    callback(base64)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to convert image to Base64")
                    callback(null)
                }
            } else {
                callback(null)
            }
        }
    }

    private fun showImagePickerDialog(onImageSelected: (Uri?) -> Unit) {
        val options = arrayOf("Camera", "Gallery", "Cancel")

        AlertDialog.Builder(activity)
            .setTitle("Select Image")
            .setItems(options) { dialog, which ->
                when (which) {
                    // Indices follow the order of options above.
                    0 -> openCamera(onImageSelected)
                    1 -> openGallery(onImageSelected)
                    else -> onImageSelected(null)
                }
            }
            .setOnCancelListener { onImageSelected(null) }
            .show()
    }

    private fun openCamera(onImageSelected: (Uri?) -> Unit) {
        if (!checkPermissions()) {
            // The retry re-enters openCamera, so the permission check runs again before capture.
            pendingCameraAction = { openCamera(onImageSelected) }
            requestPermissionLauncher.launch(getRequiredPermissions())
            return
        }

        // Stored here because the result arrives asynchronously in imagePickerLauncher.
        imageSelectedCallback = onImageSelected

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "Captured Image")
            put(MediaStore.Images.Media.DESCRIPTION, "Captured from Camera")
        }

        // The row exists before launch so the camera can write its full-size image into it.
        capturedImageUri = activity.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri)
        }

        imagePickerLauncher.launch(intent)
    }

    private fun openGallery(onImageSelected: (Uri?) -> Unit) {
        // The gallery asks for the same set, CAMERA included.
        if (!checkPermissions()) {
            pendingCameraAction = { openGallery(onImageSelected) }
            requestPermissionLauncher.launch(getRequiredPermissions())
            return
        }
        imageSelectedCallback = onImageSelected

        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        imagePickerLauncher.launch(intent)
    }

    private fun convertUriToBase64(uri: Uri): String {
        // Timestamped name in the cache directory. The finally block deletes it whether copying or
        // compression succeeds.
        val tempFile = File(activity.cacheDir, "PICK_${System.currentTimeMillis()}.jpg")
        try {
            // Copied to a real file because decodeFile and ExifInterface below take a path.
            activity.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return ""
            return compressFileToBase64(tempFile) ?: ""
        } finally {
            tempFile.delete()
        }
    }

    @Suppress("DEPRECATION")
    private fun compressFileToBase64(
        file: File,
        maxDimension: Int = TARGET_MAX_DIMENSION,
        maxKb: Int = TARGET_MAX_KB,
        startQuality: Int = START_QUALITY,
        minQuality: Int = MIN_QUALITY
    ): String? {
        return try {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                Timber.e("Could not read image bounds for ${file.name}")
                return null
            }

            // Double the sample size until both halved dimensions fall below maxDimension
            var sample = 1
            // For 4000x3000 and 1024: at sample 1, 2000 is at least 1024, so sample becomes 2.
            // Then 1000 and 750 are both below 1024, so the decode happens at 2000x1500.
            while (opts.outWidth / (sample * 2) >= maxDimension ||
                opts.outHeight / (sample * 2) >= maxDimension
            ) sample *= 2

            val bmOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val raw = BitmapFactory.decodeFile(file.absolutePath, bmOpts) ?: return null

            // Orientation is read from the original file, because the decoded bitmap carries none.
            // Flip and transpose values leave the matrix as identity.
            val exif = ExifInterface(file.absolutePath)
            val m = Matrix()
            when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            }
            // createBitmap can return the source itself for an identity matrix over full bounds,
            // so raw is recycled only when a new bitmap was made.
            var bitmap = Bitmap.createBitmap(
                raw, 0, 0, raw.width, raw.height, m, true
            ).also { if (it !== raw) raw.recycle() }

            // Continuing the example, 1024/2000 = 0.512, which scales 2000x1500 to 1024x768. An
            // image already within bounds gives a scale of at least 1 and is not resized.
            val scale = maxDimension.toFloat() / maxOf(bitmap.width, bitmap.height)
            if (scale < 1f) {
                val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
                val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
                    .also { if (it !== bitmap) bitmap.recycle() }
            }

            var quality = startQuality
            var bytes = ByteArrayOutputStream().also {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
            }
            // Quality steps 75, 65, 55, 45, 35, 25 and stops at 25 even if the output is still
            // over 100 KB. The integer division lets sizes up to 100 KB plus 1023 bytes pass.
            while (bytes.size() / 1024 > maxKb && quality > minQuality) {
                quality -= 10
                bytes = ByteArrayOutputStream().also {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                }
            }

            Timber.tag("Attachment").d(
                "Compressed ${file.name}: ${bitmap.width}x${bitmap.height} " +
                        "q=$quality size=${bytes.size() / 1024}KB"
            )
            bitmap.recycle()
            // NO_WRAP yields one unbroken line, matching the flag decodeBase64ToBitmap decodes
            // with.
            Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Timber.e(e, "Failed to compress image file")
            null
        }
    }

    /**
     * State for captureImageForDialog. It is filled when the camera launches and read by
     * takePictureLauncher.
     */
    private var dialogCameraUri: Uri? = null
    private var dialogCameraFile: File? = null
    private var onDialogImageCaptured: ((String?, File?) -> Unit)? = null

    /**
     * On success the callback gets the Base64 and the file, and the file stays on disk until
     * clearTempCaptureFiles removes QC_ATT_ files. Permission denial calls onPermissionDenied
     * instead of the callback.
     */
    fun captureImageForDialog(callback: (String?, File?) -> Unit) {
        fun launchCamera() {
            try {
                onDialogImageCaptured = callback
                // Falls back to internal filesDir when external app storage is unavailable.
                val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    ?: activity.filesDir
                dialogCameraFile = File(dir, "QC_ATT_${System.currentTimeMillis()}.jpg").also {
                    dialogCameraUri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        it
                    )
                }
                // The also block above has just assigned dialogCameraUri.
                takePictureLauncher.launch(dialogCameraUri!!)
            } catch (e: Exception) {
                Timber.e(e, "Failed to launch camera")
                callback(null, null)
            }
        }

        if (!checkPermissions()) {
            pendingCameraAction = { launchCamera() }
            requestPermissionLauncher.launch(getRequiredPermissions())
        } else {
            launchCamera()
        }
    }

    /**
     * Declared after captureImageForDialog. Initializers run in declaration order during
     * construction, and launchCamera runs only later, so this is already registered.
     */
    private val takePictureLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            val file = dialogCameraFile
            // success alone is not relied on; the file must also exist and be non-empty.
            if (success && file != null && file.exists() && file.length() > 0) {
                val base64 = compressFileToBase64(file)
                if (base64 != null) onDialogImageCaptured?.invoke(base64, file)
                else {
                    Timber.e("Compression failed for captured image")
                    onDialogImageCaptured?.invoke(null, null)
                }
            } else {
                Timber.tag("Attachment").d("Camera capture cancelled or file empty")
                onDialogImageCaptured?.invoke(null, null)
            }
        }

    /**
     * True only when every entry of getRequiredPermissions is granted.
     */
    fun checkPermissions(): Boolean =
        getRequiredPermissions().all {
            ContextCompat.checkSelfPermission(
                activity, it
            ) == PackageManager.PERMISSION_GRANTED
        }

    private fun getRequiredPermissions(): Array<String> {
        // From API 33 only CAMERA is requested. Below it, storage read and write are requested
        // too.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.CAMERA)
        } else {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * The default sample size of 4 decodes at a quarter of each side, for example 1024x768 to
     * 256x192. Malformed Base64 throws, which is caught and returns null.
     */
    fun decodeBase64ToBitmap(base64: String, sampleSize: Int = 4): Bitmap? {
        return try {
            val bytes = Base64.decode(
                base64, Base64.NO_WRAP
            )
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size, opts
            )
        } catch (e: Exception) {
            Timber.e(e, "Failed to decode Base64 to bitmap")
            null
        }
    }

    /**
     * Resets every pending callback and URI, then deletes QC_ATT_ files. PICK_ cache files are
     * already deleted in convertUriToBase64, and MediaStore rows are left as they are.
     */
    fun clearTempCaptureFiles() {
        capturedImageUri = null
        dialogCameraFile = null
        dialogCameraUri = null
        onDialogImageCaptured = null
        pendingCameraAction = null
        try {
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ?: activity.filesDir
            dir.listFiles()?.filter { it.name.startsWith("QC_ATT_") }?.forEach {
                val deleted = it.delete()
                Timber.tag("RESET").d("Temp file ${it.name} deleted = $deleted")
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed cleaning temp attachment files")
        }
    }

    /**
     * Size and quality targets used by compressFileToBase64 as defaults.
     */
    companion object {
        private const val MIN_QUALITY = 25
        private const val TARGET_MAX_DIMENSION = 1024
        private const val TARGET_MAX_KB = 100
        private const val START_QUALITY = 75
    }
}
