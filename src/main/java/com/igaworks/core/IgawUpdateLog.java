package com.igaworks.core;

/**
 * Base of the modules' version logs, such as CouponUpdateLog.
 */
public class IgawUpdateLog {
}
