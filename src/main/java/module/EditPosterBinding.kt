package module

import android.app.Service

/** The service a service-scoped component serves. */
class EditPosterBinding(val service: Service)
