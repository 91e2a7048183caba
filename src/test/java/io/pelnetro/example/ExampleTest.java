/*
 * Runs the example's main method with standard output swapped for an in-memory stream, then
 * compares everything it printed with four expected lines, so any change to the example's steps or
 * wording must be mirrored here.
 */
package io.pelnetro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Job 15: the example prints what it did.
 */
class ExampleTest {
    @Test
    void examplePrintsEachStep() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[0]);
        } finally {
            // Restoring in finally means a throwing main still leaves later tests printing to the
            // real console.
            System.setOut(out);
        }
        assertEquals("Batch-inserted 2 articles: 1 'Spring notes', 2 'MyBatis notes', version 1\n"
                + "Published article 1 with its paragraph: draft status PUBLISHED\n"
                + "Inside onPublish: 'Spring notes' with paragraphs [Beans and contexts]; outside: 'Spring notes, second draft'\n"
                + "Withdrawn: published copy null, draft 'Spring notes, second draft' kept\n", printed.toString());
    }
}
