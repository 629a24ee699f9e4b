package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in for the platform's IField: a column of a table (the callers only test it for null).
 */
public interface IField {
}
