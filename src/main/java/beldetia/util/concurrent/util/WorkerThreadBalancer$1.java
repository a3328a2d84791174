/*
 * Declares an empty package-private class that has no fields or methods.
 */
package beldetia.util.concurrent.util;

class WorkerThreadBalancer$1 {
}
