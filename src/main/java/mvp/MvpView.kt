package mvp

/** A screen a presenter talks to. */
interface MvpView
