/*
 * Stateless event posted after both key and cylinder repositories refresh.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.messages

class RepositoriesUpdatedSuccess
