/*
 * An activity that opens a Flutter screen at the "offline" route on a new engine when
 * GlobalClass.onlineState is false. It finishes itself in either case.
 */
package com.cynonex.digital_laboratory.notice

import android.app.Activity
import android.os.Bundle
import com.cynonex.envp.GlobalClass
import io.flutter.embedding.android.FlutterActivity

class DutyPage : Activity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!GlobalClass.onlineState){
            startActivity(
                FlutterActivity
                    .withNewEngine()
                    .initialRoute("offline")
                    .build(this)
            )
        }
        // Runs in both branches, so this activity never stays on the back stack.
        finish()
    }
}
