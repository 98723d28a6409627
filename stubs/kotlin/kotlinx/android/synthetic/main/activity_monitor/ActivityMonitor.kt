// Stands for the code that the Kotlin Android Extensions plugin generates for layout activity_monitor:
// that plugin cannot load into kotlin-maven-plugin, so each view is a plain extension property.
package kotlinx.android.synthetic.main.activity_monitor

import android.app.Activity
import android.view.SurfaceView
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.cynonex.digital_laboratory.R

/**
 * Each read calls findViewById again, where the plugin's generated code caches the views.
 */
val Activity.monitor_list: RecyclerView get() = findViewById(R.id.monitor_list)
val Activity.playSurface: SurfaceView get() = findViewById(R.id.playSurface)
val Activity.btn_close: Button get() = findViewById(R.id.btn_close)
val Activity.operateLayout: LinearLayout get() = findViewById(R.id.operateLayout)
val Activity.error_text: AppCompatTextView get() = findViewById(R.id.error_text)
