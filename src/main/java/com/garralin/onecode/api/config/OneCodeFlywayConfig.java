/*
 * Runs this module's database migrations once during Spring startup, instead of through Spring
 * Boot's automatic Flyway setup, which is excluded. A flag turns it off, a property picks the
 * DataSource bean, and the schema and script location are set here. Applied scripts are tracked in
 * their own history table, t_onecode_history, so other Flyway setups on the same database keep
 * separate histories. Any failure is logged and swallowed, so the application keeps starting even
 * when the schema was not updated.
 */
package com.garralin.onecode.api.config;

import com.garralin.adf.dms.common.util.StringUtil;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableAutoConfiguration(exclude = {FlywayAutoConfiguration.class})
@EnableTransactionManagement
public class OneCodeFlywayConfig {

    private static final Logger log = LoggerFactory.getLogger(OneCodeFlywayConfig.class);

    private final String BASE_SQL_LOCATION = "onecode/db/sql";
    private final String ENCODING = "UTF-8";
    // On a non-empty schema with no history table, baselineOnMigrate records this version as the
    // baseline, and only scripts with a higher version are then applied.
    private final String baselineVersion = "20240913";

    @Value("${flyway.onecode.enabled:true}")
    private Boolean enabled;

    @Value("${flyway.onecode.defaultSchema:public}")
    private String defaultSchema;

    // Blank or absent means the single DataSource bean is looked up by type.
    @Value("${flyway.onecode.datasource:#{null}}")
    private String datasourceName;

    // Spring calls this autowired method while building the bean and passes in the context, so the
    // migration runs as part of context startup.
    @Autowired
    public void migrate(ApplicationContext applicationContext) {
        try {
            if (this.enabled) {
                DataSource dataSource;
                if (StringUtil.isEmptyOrWhiteSpace(this.datasourceName)) {
                    // getBean by type throws when there are zero or several DataSource beans; the
                    // catch below logs that case.
                    dataSource = applicationContext.getBean(DataSource.class);
                } else {
                    dataSource = applicationContext.getBean(this.datasourceName, DataSource.class);
                }

                // Placeholder replacement is off, so ${...} text in scripts is kept literally;
                // clean is disabled; validation checks applied scripts' checksums before
                // migrating.
                Flyway flyway = Flyway.configure().dataSource(dataSource).locations(this.BASE_SQL_LOCATION).encoding(this.ENCODING).placeholderReplacement(false).cleanDisabled(true).validateOnMigrate(true).baselineOnMigrate(true).baselineVersion(this.baselineVersion).defaultSchema(this.defaultSchema).table("t_onecode_history").load();
                flyway.migrate();
            }
        } catch (Exception e) {
            log.error("业务库更新失败", e);
        }

    }
}
