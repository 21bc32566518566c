/*
 * Drives the login screen background: a looping video from a raw resource drawn into a
 * TextureView, which can be swapped for a blurred still of the current frame. The MediaPlayer is
 * created only once the TextureView reports its surface available, so until then mMediaPlayer is
 * null and pausing, resuming and onDestroy do nothing. showBlur pauses playback, copies the
 * displayed frame, blurs it on an io thread and shows it in blurImageView; showVideo resumes
 * playback and hides that view. The owner must call onDestroy to stop and release the player and
 * surface.
 */
package pl.raldefen.reader.activity.login.login

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.renrator.android.pdfviewer.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import pl.raldefen.reader.utils.BackgroundStaticLoginCreator
import pl.raldefen.reader.utils.FastBlur
import timber.log.Timber

class BackgroundHelper(private val activity: AppCompatActivity,
                       private val blurImageView: ImageView,
                       private val videoView: TextureView) {

    /**
     * Set in onSurfaceTextureAvailable and cleared in onDestroy.
     */
    private var mMediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null


    fun prepareBackground() {
        initVideo()
    }

    private fun setStaticBackground() {
        BackgroundStaticLoginCreator.setBackground(activity)
    }

    /**
     * TextureView returns null here while its surface texture is not yet available, in which case
     * showBlur shows no blur.
     */
    private fun getBitmap(): Bitmap? {
        return videoView.bitmap
    }

    /**
     * The player is stopped and released before its reference is dropped; the Surface is released
     * separately because it was created here in onSurfaceTextureAvailable.
     */
    fun onDestroy() {
        mMediaPlayer?.let {
            it.stop()
            it.release()
            mMediaPlayer = null
        }
        surface?.release()
    }

    private fun initVideo() {

        videoView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

            }

            // Returning false tells TextureView not to release the SurfaceTexture itself when it
            // is destroyed.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture,
                                                     width: Int, height: Int) {
            }

            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture,
                                                   width: Int, height: Int) {
                val s = Surface(surfaceTexture)
                surface = s
                // Raw resource id of the background video
                val url = ("android.resource://" + activity.packageName
                        + "/" + R.raw.login_background_video)
                // Playback starts from the prepared listener because prepareAsync returns before
                // the player is ready; any setup failure is only logged, leaving the background
                // without video.
                try {
                    mMediaPlayer = MediaPlayer()
                    mMediaPlayer!!.setDataSource(activity, Uri.parse(url))
                    mMediaPlayer!!.setSurface(s)
                    mMediaPlayer!!.isLooping = true
                    mMediaPlayer!!.prepareAsync()
                    mMediaPlayer!!.setOnPreparedListener { mediaPlayer -> mediaPlayer.start() }
                } catch (e: IllegalArgumentException) {
                    Timber.e(e)
                } catch (e: SecurityException) {
                    Timber.e(e)
                } catch (e: IllegalStateException) {
                    Timber.e(e)
                } catch (e: IOException) {
                    Timber.e(e)
                }

            }

        }
        videoView.requestFocus()
    }

    /**
     * Pausing first keeps the still frame consistent with the paused video behind it; the blur
     * runs on an io thread and only the finished bitmap is handled on the main thread, where views
     * may be touched, and a null result leaves blurImageView unchanged.
     */
    fun showBlur() {
        pauseVideo()
        getBitmap()?.let { bitmap ->
            Single.just<Bitmap>(bitmap)
                    .subscribeOn(Schedulers.io())
                    .map { i -> FastBlur.fastBlur(i, 0.4f, 10) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { blur ->
                        blur?.let {
                            Timber.d("Blur prepared")

                            blurImageView.visibility = View.VISIBLE
                            blurImageView.setImageBitmap(blur)
                        }
                    }
                    .isDisposed
        }
    }

    /**
     * Reverses showBlur: playback resumes from the paused position and the blurred overlay is
     * removed from layout.
     */
    fun showVideo() {
        Timber.d("showVideo")
        playVideo()
        blurImageView.visibility = View.GONE
    }

    private fun pauseVideo() {
        mMediaPlayer?.let {
            it.pause()
        }
        Timber.d("pause video")
    }

    private fun playVideo() {
        Timber.d("resume video")
        mMediaPlayer?.let {
            it.start()
        }
    }


}
