/*
 * Opens NoteWrapperDetailActivity for a wrapper, passing its id, name and emoji as string extras;
 * optString sends any missing field as an empty string.
 */
package com.meltano.link

internal class OpenWrapperAction(private val activity: HomeActivity) : (org.json.JSONObject) -> Unit {
    override fun invoke(wrapper: org.json.JSONObject) {
        activity.startActivity(
            android.content.Intent(activity, NoteWrapperDetailActivity::class.java).apply {
                putExtra("wrapper_id",    wrapper.optString("id"))
                putExtra("wrapper_name",  wrapper.optString("name"))
                putExtra("wrapper_emoji", wrapper.optString("emoji"))
            }
        )
    }
}
