/*
 * Fills a ChatWindowActivity's presenter field. injectMembers takes one value from the provider
 * per call and passes it to the static injectPresenter, which assigns the field directly.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatWindowActivity_MembersInjector
    implements MembersInjector<ChatWindowActivity> {
  private final Provider<ChatWindowMvpPresenter<ChatWindowView>> presenterProvider;

  public ChatWindowActivity_MembersInjector(
      Provider<ChatWindowMvpPresenter<ChatWindowView>> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(ChatWindowActivity instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(ChatWindowActivity instance,
      ChatWindowMvpPresenter<ChatWindowView> presenter) {
    instance.presenter = presenter;
  }
}
