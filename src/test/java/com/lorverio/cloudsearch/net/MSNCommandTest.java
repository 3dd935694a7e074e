/*
 * Runs MSNCommand through its setters and execute and reads the file list from
 * getResponse().getModel(). It checks page size and paging from zero, that allowing adult files
 * widens the result to four, and that an empty keyword throws IOException.
 */
package com.lorverio.cloudsearch.net;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class MSNCommandTest extends AppTestCase {

    /**
     * Builds a fresh command for each call, so no page, size, flag or keyword carries over between
     * searches. The model is read only after execute has returned.
     */
    private static List<MobileFile> search(String keyword, int page, int size, boolean adult) throws IOException {
        MSNCommand command = new MSNCommand();
        command.setPageNumber(page);
        command.setAllowAdult(adult);
        command.setPageSize(size);
        command.setKeyword(keyword);
        command.execute();
        return command.getResponse().getModel();
    }

    @Test
    public void pagesOfFilesWithAdultOnesOnlyWhenAllowed() throws Exception {
        List<MobileFile> first = search("cat", 0, 2, false);
        assertEquals(2, first.size());
        assertEquals("Cat on the stairs.jpg", first.get(0).getName());
        assertEquals(345678L, first.get(0).getSize());
        assertEquals("http://search.sync.example/thumbs/1.jpg", first.get(0).getThumbnailURL());
        assertEquals("Kitten portrait.png", search("cat", 1, 2, false).get(0).getName());
        assertEquals(4, search("cat", 0, 100, true).size());
    }

    @Test
    public void aRefusedSearchThrows() throws Exception {
        try {
            search("", 0, 100, false);
            fail();
        } catch (IOException expected) {
        }
    }
}
