// Stand-in: the app's React Native main screen, which this project does not hold. A plain
// Activity, so that the launcher entry and a tap on the notification have a target.
package ru.sydetro.student

import android.app.Activity

class MainActivity : Activity()
