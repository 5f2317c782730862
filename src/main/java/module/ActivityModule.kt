package module

import androidx.appcompat.app.AppCompatActivity

/** The activity an activity-scoped component serves. */
class ActivityModule(val activity: AppCompatActivity)
