/*
 * Fills a ShowAllFiltersActivity's presenter field with a SelectRecipientPresenter. injectMembers
 * calls get() on the stored provider once per injection and hands the result to the static
 * injectSelectRecipient, which performs the assignment.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

import u9.CourseDetailView;

public final class ShowAllFiltersActivity_MembersInjector implements MembersInjector<ShowAllFiltersActivity> {
  private final Provider<SelectRecipientPresenter<CourseDetailView>> selectRecipientProvider;

  public ShowAllFiltersActivity_MembersInjector(
      Provider<SelectRecipientPresenter<CourseDetailView>> selectRecipientProvider) {
    this.selectRecipientProvider = selectRecipientProvider;
  }

  @Override
  public void injectMembers(ShowAllFiltersActivity instance) {
    injectSelectRecipient(instance, selectRecipientProvider.get());
  }

  public static void injectSelectRecipient(ShowAllFiltersActivity instance,
      SelectRecipientPresenter<CourseDetailView> selectRecipient) {
    instance.presenter = selectRecipient;
  }
}
