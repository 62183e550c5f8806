<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>domainPopUpPage</title></head>
<body>
<h1>domainPopUpPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
