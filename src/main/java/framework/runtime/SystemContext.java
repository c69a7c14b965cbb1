package framework.runtime;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the running Spring context, which sets itself here because this class is one of its beans.
 */
@Component
public class SystemContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SystemContext.context = applicationContext;
    }

    /** 获取bean */
    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }
}
