package com.zenrivio.riskrating;

/**
 * How much attention a rated feature asks for, in rising order; the overall level is the highest
 * one rated.
 */
public enum RiskLevel {
    Safe,
    Info,
    Reminding
}
