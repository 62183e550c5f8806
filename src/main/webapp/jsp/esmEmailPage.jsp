<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>esmEmailPage</title></head>
<body>
<h1>esmEmailPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
