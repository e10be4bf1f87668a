/*
 * Payload-free message; without an equals override, two instances are never equal.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

class CopyKeysSucceeded
