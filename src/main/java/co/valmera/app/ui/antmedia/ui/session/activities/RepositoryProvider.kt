package co.valmera.app.ui.antmedia.ui.session.activities

import t8.LiveClassRepository

/**
 * Function object that builds a new LiveClassRepository on each call.
 */
object RepositoryProvider : () -> LiveClassRepository {
    override fun invoke(): LiveClassRepository {
        return LiveClassRepository.newInstance()
    }
}
