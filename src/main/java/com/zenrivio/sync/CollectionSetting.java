/*
 * Empty common base type for the level, timer and unlock-interval settings.
 */
package com.zenrivio.sync;

public abstract class CollectionSetting
{

}
