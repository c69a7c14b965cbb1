/*
 * Checks the code, message and data that the R factory methods and BusinessException.getResult put
 * into a ResultInfo. The ok variants carry code 0. The failed variants and BusinessException
 * default to code 1 unless a code is given.
 */
package framework.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import framework.exceptions.BusinessException;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResultTest {

    private static void assertResult(int code, String msg, Object data, ResultInfo<?> result) {
        assertEquals(code, result.getCode());
        assertEquals(msg, result.getMsg());
        assertEquals(data, result.getData());
    }

    @Test
    void okAndFailed() {
        assertResult(0, null, null, R.ok());
        assertResult(0, null, "d", R.ok("d"));
        assertResult(0, "done", "d", R.ok("d", "done"));
        assertResult(1, "bad", null, R.failed("bad"));
        assertResult(1, "bad", "d", R.failed("bad", "d"));
        assertResult(7, "bad", null, R.failed(7, "bad"));
        assertResult(7, "bad", "d", R.failed(7, "bad", "d"));
    }

    @Test
    void businessExceptionResult() {
        assertResult(1, "plain", null, new BusinessException("plain").getResult());
        assertResult(404, "missing", null, new BusinessException(404, "missing").getResult());
        assertResult(1, "with data", List.of(1), new BusinessException(List.of(1), "with data").getResult());
        // With a cause as the argument, the message is taken from the cause, here cause.
        assertResult(5, "cause", null, new BusinessException(5, new IllegalStateException("cause")).getResult());
    }
}
