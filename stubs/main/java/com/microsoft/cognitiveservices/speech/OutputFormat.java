// Stand-in for the Azure Speech SDK (OutputFormat): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Simple or Detailed JSON results (the stand-in always gives the detailed shape). */
public enum OutputFormat {
    Simple,
    Detailed;
}
