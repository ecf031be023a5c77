delete from {prefix}ExpenseRecord
where id in (select expenseRecId from {prefix}ExpenseLogRecord where expenseLogId = {expenseLogId})
