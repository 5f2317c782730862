package co.valmera.app.data.model.videostore.overview.faculty

import co.valmera.app.data.model.base.BaseResponseModel

/** The server's answer to faculties added to a course. */
class FacultyAddedResponseModel : BaseResponseModel()
