/*
 * Checked exception without a message, thrown when a predicate name has no configured description.
 */
package at.evtavel.zok_compiler.specialKeywords;

class YamlConfigException extends Exception {
}
