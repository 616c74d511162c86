/*
 * States that the adapter publishes through loadingState as loading goes on.
 */
package com.zallazo.app.chat.paging

enum class LoadingState {
    EMPTY, LOADING_INITIAL, INITIAL_LOADED, LOADING_MORE, MORE_LOADED, FINISHED, ERROR, NEW_ITEM, DELETED_ITEM
}
