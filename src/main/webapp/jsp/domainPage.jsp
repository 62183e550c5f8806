<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>domainPage</title></head>
<body>
<h1>domainPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
