package framework.vo;

public class R {

    public static <T> ResultInfo<T> ok() {
        return new ResultInfo<>();
    }

    public static <T> ResultInfo<T> ok(T data) {
        return new ResultInfo<>(data);
    }

    public static <T> ResultInfo<T> ok(T data, String msg) {
        return new ResultInfo<>(0, msg, data);
    }

    public static <T> ResultInfo<T> failed(String msg) {
        return new ResultInfo<>(1, msg);
    }

    public static <T> ResultInfo<T> failed(String msg, T data) {
        return new ResultInfo<>(1, msg, data);
    }

    public static <T> ResultInfo<T> failed(int code, String msg) {
        return new ResultInfo<>(code, msg, null);
    }

    public static <T> ResultInfo<T> failed(int code, String msg, T data) {
        return new ResultInfo<>(code, msg, data);
    }
}
