delete from {prefix}ExpenseRecordPosition
where expenseRecId in (select expenseRecId from {prefix}ExpenseLogRecord where expenseLogId = {expenseLogId})
