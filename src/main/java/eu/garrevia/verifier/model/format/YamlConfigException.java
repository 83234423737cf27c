/*
 * Exception signalled when a requested format name has no configured entry.
 */
package eu.garrevia.verifier.model.format;

class YamlConfigException extends Exception {
}
