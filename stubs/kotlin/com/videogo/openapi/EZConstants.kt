// Stand-in for the EZVIZ Open SDK's constants (not served): the PTZ commands and actions.
package com.videogo.openapi

class EZConstants {
    enum class EZPTZCommand { EZPTZCommandLeft, EZPTZCommandRight, EZPTZCommandUp, EZPTZCommandDown }

    enum class EZPTZAction { EZPTZActionSTART, EZPTZActionSTOP }
}
