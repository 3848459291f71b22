/*
 * Grid screen listing either bundled preview drawables or PNG files saved under the app-name
 * folder, as picked by an Intent extra; tapping an item opens PaintActivity with that item's
 * string. Both kinds travel as strings, a file path or a drawable id in decimal, and the adapter
 * tells them apart by a .png substring.
 */
package io.dordavan.com.coloringbook.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.squareup.picasso.Picasso
import io.dordavan.com.coloringbook.ImageResources
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.helpers.FileStorage
import kotlinx.android.synthetic.main.activity_picture_picker.*
import org.jetbrains.anko.startActivity
import java.io.File

class PicturePickerActivity : BannerActivity() {

    override fun getLayoutId() = R.layout.activity_picture_picker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ib_back.setOnClickListener { onBackPressed() }
        gvPictures.setOnItemClickListener { parent, _, position, _ ->
            startActivity<PaintActivity>("IMAGE_DRAWABLE_ID_KEY" to parent.getItemAtPosition(position))
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the extra value 1002 lists saved files; a missing extra falls back to 1001 and
        // shows the previews. The list is rebuilt on every resume, so files saved since then
        // appear.
        val pictures = if (intent.getIntExtra("PICKER_TYPE_KEY", 1001) == 1002)
            FileStorage.instance.getPictures(getString(R.string.app_name)).map { it.absolutePath }
        else
            ImageResources.getPreviewIds().map { it.toString() }

        gvPictures.adapter = object : ArrayAdapter<String>(this, 0, pictures) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView as ImageView? ?: ImageView(context).apply { adjustViewBounds = true }
                val picture = pictures[position]
                // The match ignores case, so a .PNG path also goes to Picasso; any other string is
                // parsed back to a drawable id.
                if (picture.contains(".png", true))
                    Picasso.get().load(File(picture)).into(view)
                else
                    view.setImageResource(picture.toInt())
                return view
            }
        }
    }
}
