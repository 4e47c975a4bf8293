package net.dorroria.ccps.launcher;

import java.io.File;
import java.io.IOException;

/** The application jar of the tests' install folders: it leaves a mark in its working folder. */
public class MarkerApp {
    public static void main(String[] args) throws IOException {
        new File("started.txt").createNewFile();
    }
}
