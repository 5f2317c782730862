/*
 * Shows the instructions layout and returns to the caller when Start is pressed.
 */
package co.valmera.app.ui.student.cms.instructions

import android.app.Activity
import android.os.Bundle
import co.valmera.app.databinding.ActivityInstructionsBinding
import co.valmera.app.ui.base.BaseActivity

/** A native test's instructions before an attempt; Start reports the attempt begun to the caller. */
class InstructionsActivity : BaseActivity() {
    private lateinit var binding: ActivityInstructionsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstructionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnStart.setOnClickListener {
            // The starting intent is returned as the result data, so every extra the caller put in
            // comes back unchanged with RESULT_OK. Leaving with back gives the default canceled
            // result instead.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
