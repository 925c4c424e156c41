// Stand-ins for obfuscated androidx.core.view interfaces that TypedWrapper implements; no members.
package androidx.core.view

interface p_2

interface d_2
