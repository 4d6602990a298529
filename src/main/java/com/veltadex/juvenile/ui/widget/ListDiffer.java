/*
 * Keeps an adapter's current list and turns each newly submitted list into insert, remove, move
 * and change events on a ListUpdateCallback. submitList handles clearing and first loads at once.
 * Every other replacement goes to a shared two-thread pool, where DiffUtil compares the old and
 * new lists. The result is posted back to the main looper and applied through latchList only if
 * its generation number is still the latest. getCurrentList returns a read-only view of whatever
 * was last applied, and a ListChangeCallback hears about each posted diff completion.
 */
package com.veltadex.juvenile.ui.widget;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ListDiffer<T> {
    private final Executor mainThreadExecutor;
    private static final Executor BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(2);
    private final Executor backgroundExecutor;
    private final DiffUtil.ItemCallback<T> diffCallback;
    /**
     * The list last applied, compared by reference in submitList; it is null before the first list
     * and after null is submitted.
     */
    private List<T> sourceList;
    private final ListUpdateCallback updateCallback;
    /**
     * Unmodifiable view over sourceList handed to callers; it starts empty so getCurrentList never
     * returns null.
     */
    private List<T> readOnlyList = Collections.emptyList();
    /**
     * Counts submitList calls, and each background diff applies only if its own count still
     * matches. Example: A is applied as 1, then B (2) and C (3) are submitted; B's result posts
     * with 2 ≠ 3 and is dropped, while C's lands. The field is not synchronized, and the check
     * runs on the main looper.
     */
    int generation;

    private static class MainThreadExecutor implements Executor {
        final Handler handler = new Handler(Looper.getMainLooper());
        final ListChangeCallback callback;

        MainThreadExecutor(ListChangeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void execute(Runnable command) {
            // The change callback fires after every posted command, including diff results dropped
            // by the generation check, so a listener cannot assume the list changed.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    command.run();
                    if (MainThreadExecutor.this.callback != null) {
                        MainThreadExecutor.this.callback.onCurrentListChanged();
                    }
                }
            });
        }
    }

    public interface ListChangeCallback {
        void onCurrentListChanged();
    }

    public ListDiffer(ListUpdateCallback listUpdateCallback, DiffUtil.ItemCallback<T> diffCallback, ListChangeCallback changeCallback) {
        this.updateCallback = listUpdateCallback;
        this.diffCallback = diffCallback;
        this.mainThreadExecutor = new MainThreadExecutor(changeCallback);
        // Two diffs can run at once. generation, not completion order, decides which one lands.
        // The pool is shared by every differ, so no idle threads pile up per adapter.
        this.backgroundExecutor = BACKGROUND_EXECUTOR;
    }

    public List<T> getCurrentList() {
        return this.readOnlyList;
    }

    public void submitList(final List<T> newList) {
        // Bumped before the identity check, so resubmitting the current list, clearing or a first
        // load all discard any diff still in flight.
        final int runGeneration = this.generation + 1;
        this.generation = runGeneration;
        if (newList != this.sourceList) {
            if (newList == null) {
                // sourceList is non-null here because newList is null and differs from it.
                int countRemoved = this.sourceList.size();
                this.sourceList = null;
                this.readOnlyList = Collections.emptyList();
                this.updateCallback.onRemoved(0, countRemoved);
            } else if (this.sourceList == null) {
                this.sourceList = newList;
                this.readOnlyList = Collections.unmodifiableList(newList);
                this.updateCallback.onInserted(0, newList.size());
            } else {
                // Captured now so the background diff compares against the list applied at submit
                // time.
                final List<T> oldList = this.sourceList;
                // Diffs off the main thread; the result is applied only if no newer list was submitted meanwhile.
                this.backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                            @Override
                            public int getOldListSize() {
                                return oldList.size();
                            }

                            @Override
                            public int getNewListSize() {
                                return newList.size();
                            }

                            @Override
                            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                                T oldItem = oldList.get(oldItemPosition);
                                T newItem = newList.get(newItemPosition);
                                // Two nulls count as the same item, and a null paired with a
                                // non-null never does, so the item callback only sees non-null
                                // pairs.
                                if (oldItem != null && newItem != null) {
                                    return ListDiffer.this.diffCallback.areItemsTheSame(oldItem, newItem);
                                }
                                if (oldItem == null && newItem == null) {
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                                T oldItem = oldList.get(oldItemPosition);
                                T newItem = newList.get(newItemPosition);
                                if (oldItem != null && newItem != null) {
                                    return ListDiffer.this.diffCallback.areContentsTheSame(oldItem, newItem);
                                }
                                if (oldItem == null && newItem == null) {
                                    return true;
                                }
                                // DiffUtil asks about contents only for pairs areItemsTheSame
                                // accepted, which excludes a null paired with a non-null, so this
                                // line is not expected to run.
                                throw new AssertionError();
                            }

                            @Override
                            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                                T oldItem = oldList.get(oldItemPosition);
                                T newItem = newList.get(newItemPosition);
                                if (oldItem != null && newItem != null) {
                                    return ListDiffer.this.diffCallback.getChangePayload(oldItem, newItem);
                                }
                                // Payloads are requested only for matched items whose contents
                                // differ; two nulls compare equal in contents, so a null is not
                                // expected here.
                                throw new AssertionError();
                            }
                        });
                        ListDiffer.this.mainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (ListDiffer.this.generation == runGeneration) {
                                    ListDiffer.this.latchList(newList, result);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    void latchList(List<T> newList, DiffUtil.DiffResult diffResult) {
        this.sourceList = newList;
        // Source and view are replaced before dispatch, so callbacks reading getCurrentList during
        // the update see the new list. unmodifiableList wraps newList without copying it.
        this.readOnlyList = Collections.unmodifiableList(newList);
        diffResult.dispatchUpdatesTo(this.updateCallback);
    }
}
