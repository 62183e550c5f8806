var customI18N = {};
