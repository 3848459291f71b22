/*
 * Shows the image file named by a path extra, and on the share button sends it to another app
 * through a chooser, exposing it as a FileProvider content URI.
 */
package io.dordavan.com.coloringbook.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.helpers.BitmapLoader
import kotlinx.android.synthetic.main.activity_share.*
import org.jetbrains.anko.imageBitmap
import java.io.File

class ShareActivity : BannerActivity() {

    override fun getLayoutId() = R.layout.activity_share

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(intent.getStringExtra("SHARE_FILE_KEY"))
        ivPicture.imageBitmap = BitmapLoader.loadBitmap(file.absolutePath)
        ib_back.setOnClickListener { onBackPressed() }
        ib_share.setOnClickListener {
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // The read grant lets the chosen app open the content URI without its own storage
            // permission.
            val share = Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, getString(R.string.share)))
        }
    }
}
