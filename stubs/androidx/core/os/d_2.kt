// Stand-in for an obfuscated androidx.core.os interface that TypedWrapper implements; no members.
package androidx.core.os

interface d_2
