<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>shownodediscoveryform</title></head>
<body>
<h1>shownodediscoveryform</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
