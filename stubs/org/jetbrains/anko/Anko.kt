// Stand-in for the parts of Anko (org.jetbrains.anko) that this app calls; no registry here serves Anko.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

class AlertBuilder(private val builder: AlertDialog.Builder) {

    fun positiveButton(buttonText: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(titleResource: Int, messageResource: Int, init: AlertBuilder.() -> Unit) =
        AlertBuilder(AlertDialog.Builder(this).setTitle(titleResource).setMessage(messageResource)).apply(init)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    for ((key, value) in params) {
        // This stub handles only Int and String; any other non-null type fails the String cast,
        // whereas Anko also puts Long, Boolean, Serializable, Parcelable and more.
        if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String?)
    }
    startActivity(intent)
}

var ImageView.imageBitmap: Bitmap?
    get() = (drawable as? BitmapDrawable)?.bitmap
    set(bitmap) = setImageBitmap(bitmap)
