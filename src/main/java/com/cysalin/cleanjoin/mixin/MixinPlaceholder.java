package com.cysalin.cleanjoin.mixin;

/**
 * Placeholder mixin class.
 */
public class MixinPlaceholder {
}
