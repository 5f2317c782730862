/*
 * Puts a presenter into ChatsListFragment's presenter field, either drawn from a provider on each
 * injectMembers call or passed straight to the static injectPresenter.
 */
package co.valmera.app.ui.tutor.home.chatslist;

import dagger.MembersInjector;

import javax.inject.Provider;

import mvp.BasePresenter;
import mvp.ChatsListView;

/**
 * Sets the presenter field on ChatsListFragment from its provider.
 */
public final class ChatsListFragment_MembersInjector implements MembersInjector<ChatsListFragment> {
  private final Provider<BasePresenter<ChatsListView>> presenterProvider;

  public ChatsListFragment_MembersInjector(Provider<BasePresenter<ChatsListView>> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ChatsListFragment instance) {
    // The provider is asked once per call; the one DaggerAppComponent passes builds a new
    // presenter each time.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(ChatsListFragment instance, BasePresenter<ChatsListView> presenter) {
    instance.presenter = presenter;
  }
}
