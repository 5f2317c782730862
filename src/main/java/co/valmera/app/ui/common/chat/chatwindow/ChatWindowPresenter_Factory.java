/*
 * Supplies ConversationPresenter instances built from three providers. get() pulls a DataManager,
 * a SchedulerProvider and a CompositeDisposable and passes them, in that order, to newInstance,
 * which calls the presenter's constructor. create wraps the providers in a factory, and
 * newInstance can be called directly when the three values are already at hand.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import javax.inject.Provider;

import io.reactivex.disposables.CompositeDisposable;

import schedulers.SchedulerProvider;

import data.DataManager;

public final class ChatWindowPresenter_Factory<V extends ChatWindowView> implements Provider<ConversationPresenter<V>> {
  public final Provider<DataManager> apiProvider;

  public final Provider<SchedulerProvider> helperProvider;

  public final Provider<CompositeDisposable> schedulerProvider;

  public ChatWindowPresenter_Factory(Provider<DataManager> apiProvider,
      Provider<SchedulerProvider> helperProvider, Provider<CompositeDisposable> schedulerProvider) {
    this.apiProvider = apiProvider;
    this.helperProvider = helperProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public ConversationPresenter<V> get() {
    // The providers are queried on every call, and each call constructs a new presenter.
    return newInstance(apiProvider.get(), helperProvider.get(), schedulerProvider.get());
  }

  public static <V extends ChatWindowView> ChatWindowPresenter_Factory<V> create(
      Provider<DataManager> apiProvider, Provider<SchedulerProvider> helperProvider,
      Provider<CompositeDisposable> schedulerProvider) {
    return new ChatWindowPresenter_Factory<V>(apiProvider, helperProvider, schedulerProvider);
  }

  public static <V extends ChatWindowView> ConversationPresenter<V> newInstance(
      DataManager apiService, SchedulerProvider helper, CompositeDisposable compositeDisposable) {
    return new ConversationPresenter<V>(apiService, helper, compositeDisposable);
  }
}
