/*
 * Stateless event posted when refreshing the key or cylinder repositories fails.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.messages

class RepositoriesUpdatedFailed
